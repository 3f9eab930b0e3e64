/*
 * Lists folders as checkboxes and writes each toggle straight into the matching CheckableItem, so
 * the list returned by getFolders carries the user's choices. The list is shared, not copied:
 * setFolders stores the caller's list and getFolders hands back that same object.
 */
package com.evbevia.etmusicplayerpro.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import androidx.recyclerview.widget.RecyclerView;

import com.evbevia.etmusicplayerpro.R;
import com.evbevia.etmusicplayerpro.model.CheckableItem;

import java.util.ArrayList;

public class FolderAdapter extends RecyclerView.Adapter<FolderAdapter.FolderHolder> {

    /**
     * Null until setFolders runs, and getItemCount reads it directly, so the list must be set
     * before the adapter is attached.
     */
    ArrayList<CheckableItem> folders;

    /**
     * The view argument is unused; only the flag on the item changes.
     */
    private static void applyChecked(CheckableItem item, CompoundButton view, boolean isChecked) {
        item.checked = (isChecked);
    }

    @Override
    public int getItemCount() {
        return this.folders.size();
    }

    @Override
    public FolderAdapter.FolderHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        return createHolder(viewGroup, viewType);
    }

    @Override
    public void onBindViewHolder(FolderAdapter.FolderHolder folderHolder, int position) {
        bindFolder(folderHolder, position);
    }

    public void bindFolder(FolderAdapter.FolderHolder holder, int position) {
        final CheckableItem item = this.folders.get(position);
        // The new listener is attached before the state is set, so on a recycled holder the old
        // listener cannot write to the item it was last bound to.
        holder.checkBox.setOnCheckedChangeListener((view,isChecked) ->  applyChecked(item,view,isChecked));
        // If the state changes, the new listener fires and only writes the item's own value back
        // to it.
        holder.checkBox.setChecked(item.checked);
        holder.checkBox.setText(item.text);

    }

    public void setFolders(ArrayList<CheckableItem> folders) {
        this.folders = folders;
    }

    public FolderHolder createHolder(ViewGroup viewGroup, int viewType) {
        return new FolderHolder(LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_folder_hide, null));
    }

    public ArrayList<CheckableItem> getFolders() {
        return this.folders;
    }

    public class FolderHolder extends RecyclerView.ViewHolder {
        CheckBox checkBox;


        public FolderHolder(View view) {
            super(view);

            this.checkBox = (CheckBox) view.findViewById(R.id.checkbox_folder_hidden);
        }
    }
}
