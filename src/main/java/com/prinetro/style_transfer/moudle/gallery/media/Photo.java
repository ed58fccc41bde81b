/*
 * Value object for one gallery image, holding its file path and content URI; identity is defined
 * by the path alone.
 */
package com.prinetro.style_transfer.moudle.gallery.media;

import android.net.Uri;

public class Photo {

    @SuppressWarnings("unused")
    private String path;
    @SuppressWarnings("unused")
    private Uri uri;

    @SuppressWarnings("unused")
    public void setPath(String path) {
        this.path = path;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null || Photo.class != obj.getClass()) {
            return false;
        }
        Photo photo = (Photo) obj;
        return path != null ? path.equals(photo.path) : photo.path == null;
    }

    @Override
    public int hashCode() {
        return path != null ? path.hashCode() : 0;
    }

    public void setDateTaken(long taken) {
    }

    public Uri getUri() {
        return uri;
    }

    public void setUri(Uri uri) {
        this.uri = uri;
    }
}
