/*
 * Plain holder for one image album: a bucket id, display name, image count and photo list, filled
 * in through setters by the gallery loader.
 */
package com.prinetro.style_transfer.moudle.gallery.media;

import java.util.List;

public class Album {


    private String bucketId;
    private String name;
    /**
     * MediaLoader.loadAlbums sets this only for its leading "recent" album; the bucket albums it
     * builds keep the default 0.
     */
    private int count;
    private List<Photo> photos;

    public String getBucketId() {
        return bucketId;
    }

    public String getName() {
        return name;
    }

    public int getCount() {
        return count;
    }

    public List<Photo> getPhotos() {
        return photos;
    }

    public void setBucketId(String bucketId) {
        this.bucketId = bucketId;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public void setPhotos(List<Photo> photos) {
        this.photos = photos;
    }
}
