/*
 * Seeds a content provider registered under the media-store authority with six short silent songs
 * in three folders and one playlist, so the app's library queries return fixed rows. setUp
 * registers the provider and writes each song's WAV file to external storage. It inserts each
 * song's row through the content resolver, then builds the playlist from the ids those inserts
 * returned. Calling register alone leaves the library empty.
 */
package com.evbevia.etmusicplayerpro.testutil;

import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;

import mediastore.MediaStoreProvider;

/**
 * Registers the media-store stand-in (stubs/mediastore) under Robolectric and puts songs in it.
 */
public final class MediaStoreSeed {
    private MediaStoreSeed() {
    }

    /**
     * Registers an empty stand-in under the authority "media".
     */
    public static MediaStoreProvider register() {
        // Robolectric creates the provider and attaches it to MediaStore.AUTHORITY, so
        // content-resolver calls on media-store uris reach it.
        return Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
    }

    /**
     * Registers the stand-in with six songs in the folders Music/Pop, Music/Jazz and Download of
     * external storage, and the playlist "Favourites" holding the first and the third.
     */
    public static void setUp() throws IOException {
        register();
        Context context = RuntimeEnvironment.getApplication();
        File storage = Environment.getExternalStorageDirectory();
        File pop = new File(storage, "Music/Pop"), jazz = new File(storage, "Music/Jazz"), download = new File(storage, "Download");
        // Only the ids of the first and third songs are kept, because the playlist needs them.
        long first = addSong(context, pop, "Morning Light", "Anna Berg", "Daybreak", "Pop", 1, 2019, 4);
        addSong(context, pop, "Evening Tide", "Anna Berg", "Daybreak", "Pop", 2, 2019, 3);
        long third = addSong(context, jazz, "Blue Street", "Harbor Quartet", "Night Roads", "Jazz", 1, 2015, 5);
        addSong(context, jazz, "Slow River", "Harbor Quartet", "Night Roads", "Jazz", 2, 2015, 4);
        addSong(context, jazz, "Late Train", "Anna Berg", "Night Roads", "Jazz", 3, 2015, 3);
        addSong(context, download, "Paper Planes", "Kai Moreno", "Open Sky", "Rock", 1, 2021, 2);
        addPlaylist(context, "Favourites", first, third);
    }

    /**
     * Writes a silent WAV file of the given length into folder and adds it as a song; returns its id.
     */
    public static long addSong(Context context, File folder, String title, String artist, String album, String genre,
                               int track, int year, int seconds) throws IOException {
        // At 8000 one-byte samples a second, a 4-second song has 32000 samples, which makes a
        // 32044-byte file with the 44-byte header.
        int samples = 8000 * seconds;
        ByteBuffer wav = ByteBuffer.allocate(44 + samples).order(ByteOrder.LITTLE_ENDIAN);
        // Writes the standard 44-byte RIFF WAVE header. It holds a chunk size of 36 plus the data,
        // then a 16-byte fmt chunk for PCM format 1 that is mono, 8000 Hz, 8000 bytes a second,
        // block align 1 and 8 bits a sample, then the data size. 8-bit PCM is unsigned, so filling
        // the data with 128 gives silence.
        wav.put("RIFF".getBytes()).putInt(36 + samples).put("WAVEfmt ".getBytes()).putInt(16).putShort((short) 1)
                .putShort((short) 1).putInt(8000).putInt(8000).putShort((short) 1).putShort((short) 8)
                .put("data".getBytes()).putInt(samples);
        while (wav.hasRemaining()) wav.put((byte) 128);
        folder.mkdirs();
        // The title is the file name, so a second song with the same title in the same folder
        // overwrites the first song's file.
        File file = new File(folder, title + ".wav");
        Files.write(file.toPath(), wav.array());
        ContentValues values = new ContentValues();
        values.put(MediaStore.Audio.Media.DATA, file.getPath());
        values.put(MediaStore.Audio.Media.TITLE, title);
        values.put(MediaStore.Audio.Media.ARTIST, artist);
        values.put(MediaStore.Audio.Media.ALBUM, album);
        values.put(MediaStore.Audio.Media.GENRE, genre);
        values.put(MediaStore.Audio.Media.TRACK, track);
        values.put(MediaStore.Audio.Media.YEAR, year);
        // The duration is stored in milliseconds, and SIZE is the written file's real length.
        values.put(MediaStore.Audio.Media.DURATION, seconds * 1000);
        values.put(MediaStore.Audio.Media.SIZE, file.length());
        values.put(MediaStore.Audio.Media.MIME_TYPE, "audio/x-wav");
        values.put(MediaStore.Audio.Media.IS_MUSIC, 1);
        Uri uri = context.getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
        // The provider returns the new row's uri, and the last segment of that uri is the row id.
        return Long.parseLong(uri.getLastPathSegment());
    }

    /**
     * Adds a playlist holding the given songs in order; returns its id.
     */
    public static long addPlaylist(Context context, String name, long... songIds) {
        ContentValues values = new ContentValues();
        values.put(MediaStore.Audio.Playlists.NAME, name);
        // The playlist id comes from its inserted uri. Members are inserted under that id with
        // PLAY_ORDER 0, 1, … in argument order, and passing no song ids gives an empty playlist.
        long id = Long.parseLong(context.getContentResolver().insert(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI, values).getLastPathSegment());
        for (int i = 0; i < songIds.length; i++) {
            ContentValues member = new ContentValues();
            member.put(MediaStore.Audio.Playlists.Members.AUDIO_ID, songIds[i]);
            member.put(MediaStore.Audio.Playlists.Members.PLAY_ORDER, i);
            context.getContentResolver().insert(MediaStore.Audio.Playlists.Members.getContentUri("external", id), member);
        }
        return id;
    }
}
