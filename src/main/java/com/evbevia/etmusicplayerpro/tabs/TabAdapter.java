/*
 * A RecyclerView adapter that shows a reorderable list of TabItem titles, each with its current
 * position. A touch-down on a row's drag handle asks the DragStartListener to begin a drag. Each
 * move swaps two items in the list and records both positions. When the drag finishes, the
 * recorded rows are rebound so their index labels match the new order. Every bind also stores the
 * same list in PlayerState.tabs, so the shared state sees the order the adapter produces.
 */
package com.evbevia.etmusicplayerpro.tabs;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.evbevia.etmusicplayerpro.R;
import com.evbevia.etmusicplayerpro.helpers.DragStartListener;
import com.evbevia.etmusicplayerpro.helpers.ItemTouchAdapter;
import com.evbevia.etmusicplayerpro.helpers.ItemTouchViewHolder;
import com.evbevia.etmusicplayerpro.state.PlayerState;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public  class TabAdapter  extends RecyclerView.Adapter<TabAdapter.TabViewHolder> implements ItemTouchAdapter {

    /**
     * Set through setItems and reordered in place by onItemMove, so the caller's list and
     * PlayerState.tabs see every swap.
     */
    private List<TabItem> items;
    private int selectedIndex = -1;
    private int scrollIndex = 0;
    private int pendingIndex = -1;
    private Activity activity;
    /**
     * Positions touched during the current drag, each kept once. clearChangedPositions refreshes
     * them and starts a new list.
     */
    private List<Integer> changedPositions = new ArrayList<>();
    private final DragStartListener dragListener;
    PlayerState appState;

    public TabAdapter(Activity context, DragStartListener dragStartListener) {

        activity=context;
        dragListener = dragStartListener;
        appState = PlayerState.getInstance();
    }
    /**
     * The linear check keeps each position once, so a row swapped several times in one drag is
     * refreshed only once.
     */
    private void addChangedPosition(int position) {

        for(int i : changedPositions){
            if(i==position){
                return;
            }
        }
        changedPositions.add(position);
    }
    @Override
    public int getItemCount() {
        // Until setItems is called, the adapter reports no rows.
        return items != null ? items.size() : 0;
    }


    @Override
    public TabAdapter.TabViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        return createTabViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(final TabAdapter.TabViewHolder holder, int position) {

        bindTabViewHolder(holder, position);

    }


    public class TabViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener,ItemTouchViewHolder{
        protected TextView titleView;
        protected TextView indexView;
        protected LinearLayout dragLayout;

        public TabViewHolder(View v) {
            super(v);
            titleView =  v.findViewById(R.id.txtTabName);
            indexView =  v.findViewById(R.id.txtIndex);
            dragLayout =  v.findViewById(R.id.dragLayout);
        }

        @Override
        public void onClick(View view) {
        }

        @Override
        public void onItemSelected() {

        }

        @Override
        public void onItemClear() {

        }
    }
    /**
     * The index label shows the adapter position, not TabItem.getIndex. A row therefore shows a
     * stale number after a move until it is rebound.
     */
    public void bindTabViewHolder(final TabViewHolder holder, int position) {
        holder.titleView.setText(items.get(position).getTitle());
        holder.indexView.setText(String.valueOf(position));
        // Each bind sets a new listener on the reused view, replacing the previous one that held
        // an older holder.
        holder.dragLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
                    dragListener.onStartDrag(holder);
                }
                // Returning false leaves the touch unconsumed, so the view's other handling still
                // runs.
                return false;
            }
        });
        // The list reference is shared, not copied.
        PlayerState.getInstance().tabs = this.items;
    }
    public void setItems(List<TabItem> it){
        items =it;
    }
    @Override
    public void onItemDismiss(int position) {

        // No item is removed here; the whole list is only redrawn.
        notifyDataSetChanged();
    }
    public TabViewHolder createTabViewHolder(ViewGroup parent, int viewType){
        View rowView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_tab, parent, false);
        return new TabViewHolder(rowView);
    }

    @Override
    public void onDragFinished() {
        clearChangedPositions();
    }

    @Override
    public boolean onItemMove(int fromPosition, int toPosition) {

        // Only the two given positions are swapped. A drag from 0 to 2 that is reported as moves
        // 0→1 and 1→2 records positions 0, 1 and 2.
        Collections.swap(items, fromPosition, toPosition);
        addChangedPosition(fromPosition);
        addChangedPosition(toPosition);

        // notifyItemMoved moves rows without rebinding them, which is why their positions are
        // saved for onDragFinished.
        notifyItemMoved(fromPosition, toPosition);
        return true;

    }
    public void clearChangedPositions(){
        if(changedPositions.size()>0){
            for(int i : changedPositions){
                try{
                    // RecyclerView throws IllegalStateException when notified during layout or
                    // scrolling. The trace is printed and the other positions are still refreshed.
                    notifyItemChanged(i);
                }catch (IllegalStateException ex){
                    ex.printStackTrace();
                }
            }
        }
        // A new list is created so the next drag starts with nothing recorded.
        changedPositions = new ArrayList<>();
    }

}
