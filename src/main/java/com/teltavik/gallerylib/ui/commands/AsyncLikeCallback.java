/*
 * Receives a photo's like count and this user's liked state from the like commands.
 */
package com.teltavik.gallerylib.ui.commands;

 public interface AsyncLikeCallback {

    void setLikeCount(int likes);

    void setIsLiked(boolean isLiked);
}
