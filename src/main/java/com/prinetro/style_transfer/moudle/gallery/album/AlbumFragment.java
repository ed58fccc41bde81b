/*
 * Panel that lists the photo albums so the user can change which album the host shows. It reaches
 * the host only through AlbumCallback, which supplies and stores the album list, receives the
 * selection and is told when the panel's view goes away. If the host has no list yet, the fragment
 * loads one off the main thread and hands it back before building its rows. Each row shows an
 * album's name, count and first photo, loading that album's photos in the background when they are
 * not already cached.
 */
package com.prinetro.style_transfer.moudle.gallery.album;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.prinetro.style_transfer.moudle.gallery.media.Album;
import com.prinetro.style_transfer.moudle.gallery.media.MediaLoader;
import com.prinetro.style_transfer.moudle.gallery.media.Photo;
import com.prinetro.style_transfer.view.GlideLoaderView;

import java.util.List;

import photo.edit.style.transfer.R;

public class AlbumFragment extends Fragment {

    /**
     * The host sets this before adding the fragment; while it is null, the panel removes itself as
     * soon as its view is created.
     */
    public AlbumCallback callback;
    private RecyclerView recyclerView;

    /**
     * Each row's tag holds its Album, set in onBindViewHolder. After telling the host, the panel
     * pops itself, and the host learns of the close through onDestroyView.
     */
    private View.OnClickListener itemClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Album album = (Album) v.getTag();
            callback.onAlbumSelected(album.getBucketId(), album);
            getParentFragmentManager().popBackStack();
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View root = inflater.inflate(R.layout.fragment_gallery_album, null);
        recyclerView = root.findViewById(R.id.recycler_view);
        if (callback == null) {
            getActivity().getSupportFragmentManager().popBackStack();
        } else if (callback.getAlbums() == null) {
            // Captured on the main thread so the background load uses a fixed context reference.
            final Context context = getActivity();
            new AsyncTask<Void, Void, List<Album>>() {
                @Override
                protected List<Album> doInBackground(Void... voids) {
                    return MediaLoader.loadAlbums(context);
                }

                @Override
                protected void onPostExecute(List<Album> albums) {
                    // The list is stored on the host even if the panel has closed, so the next
                    // opening skips this load.
                    callback.setAlbums(albums);
                    // The panel may have been closed while the albums loaded.
                    if (isAdded()) {
                        setupRecyclerView();
                    }
                }
            }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            setupRecyclerView();
        }
        return root;
    }

    /**
     * Reads the list from the host each time, so the rows show whatever setAlbums last stored.
     */
    private void setupRecyclerView() {
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(layoutManager);
        AlbumAdapter adapter = new AlbumAdapter(callback.getAlbums(), getActivity(), itemClickListener);
        recyclerView.setAdapter(adapter);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (callback != null) {
            callback.onAlbumPanelClosed();
        }
    }

    public interface AlbumCallback {
        void onAlbumSelected(String albumId, Album album);

        void setAlbums(List<Album> albums);

        List<Album> getAlbums();

        void onAlbumPanelClosed();
    }

    /**
     * The Album objects are the host's own, so photos and counts filled in by a row load stay
     * cached for later bindings and later openings of the panel.
     */
    private static class AlbumAdapter extends RecyclerView.Adapter<AlbumViewHolder> {
        private List<Album> albums;
        private Context context;
        private View.OnClickListener clickListener;
        private int itemSize;

        public AlbumAdapter(List<Album> albums, Context context, View.OnClickListener onClickListener) {
            this.albums = albums;
            this.context = context;
            this.clickListener = onClickListener;
            itemSize = context.getResources().getDimensionPixelSize(R.dimen.gallery_album_photo_size);
        }


        @Override
        public AlbumViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View root = LayoutInflater.from(context).inflate(R.layout.recycler_view_gallery_album_item, parent, false);
            root.setOnClickListener(clickListener);
            return new AlbumViewHolder(root);
        }

        @Override
        public void onBindViewHolder(AlbumViewHolder holder, int position) {
            // the first album is always reloaded
            if (position == 0) {
                loadAlbumPhotos(position, holder);
            } else {
                // Other rows reuse cached photos; an album with nothing cached, including a truly
                // empty one, is loaded again on every bind.
                if (albums.get(position).getPhotos() == null || albums.get(position).getPhotos().size() <= 0) {
                    loadAlbumPhotos(position, holder);
                } else {
                    holder.image.loadUriImage(albums.get(position).getPhotos().get(0).getUri(), itemSize, itemSize, R.drawable.bg_item_pre);
                }
            }
            holder.name.setText(albums.get(position).getName());
            holder.photoCount.setText(String.valueOf(albums.get(position).getCount()));
            // The tag is set after the load starts but before its result can arrive on the main
            // thread, so the identity check in onPostExecute compares against this album.
            holder.itemView.setTag(albums.get(position));
        }

        @Override
        public int getItemCount() {
            return albums.size();
        }

        private void loadAlbumPhotos(int position, final AlbumViewHolder holder) {
            // Passes the Album, image view and count view as an Object array. The background step
            // fills in the album's photos and count, and the main-thread step shows the first
            // photo and the new count.
            new AsyncTask<Object, Void, Object[]>() {

                @Override
                protected Object[] doInBackground(Object... objects) {
                    List<Photo> photos = MediaLoader.loadPhotos(context, ((Album) objects[0]).getBucketId());
                    ((Album) objects[0]).setPhotos(photos);
                    ((Album) objects[0]).setCount(photos.size());
                    return objects;
                }

                @Override
                protected void onPostExecute(Object[] objects) {
                    Album album = (Album) objects[0];
                    // A row scrolled away meanwhile shows another album now.
                    if (holder.itemView.getTag() != album) {
                        return;
                    }
                    // An album with no photos keeps whatever image the view already had; only its
                    // count is updated.
                    if (album.getPhotos() != null && album.getPhotos().size() > 0) {
                        ((GlideLoaderView) objects[1]).loadUriImage(album.getPhotos().get(0).getUri(), itemSize, itemSize, R.drawable.bg_item_pre);
                    }
                    ((TextView) objects[2]).setText(String.valueOf(album.getCount()));
                }
            }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, albums.get(position), holder.image, holder.photoCount);
        }
    }

    private static class AlbumViewHolder extends RecyclerView.ViewHolder {
        public GlideLoaderView image;
        public TextView name;
        public TextView photoCount;

        public AlbumViewHolder(View itemView) {
            super(itemView);
            image = itemView.findViewById(R.id.image);
            name = itemView.findViewById(R.id.name);
            photoCount = itemView.findViewById(R.id.photos);
        }
    }
}
