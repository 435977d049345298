/*
 * Checks model rules through plain Gson parsing and constructors, with no screen: a listing's
 * image is the first preload_images entry or a placeholder, an avatar is an upload URL or else the
 * display name, and a message is an image only when its whole text is an image path.
 */
package com.brisatra;

import com.brisatra.modal.DB_DetailListing;
import com.brisatra.modal.DB_User;
import com.brisatra.modal.User;
import com.brisatra.modal.UserMessage;
import com.google.gson.Gson;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

/** The rules the chat rests on: listing images, avatars, image messages. */
public class ModelRulesTest {
    private static final Gson GSON = new Gson();

    private static String imageAds(String preloadImages) {
        // Builds a listing from nothing but its preload_images field.
        return GSON.fromJson("{\"preload_images\":\"" + preloadImages + "\"}", DB_DetailListing.class).getImageAds();
    }

    @Test
    public void listingImageIsTheFirstPreloadedOrThePlaceholder() {
        // The entry's leading slash is dropped when it is joined to RESOURCE_PATH.
        assertEquals(Config.RESOURCE_PATH + "uploads/listing/1.png", imageAds("/uploads/listing/1.png,/uploads/listing/2.png"));
        assertEquals(Config.RESOURCE_PATH + "images/no-img.png", imageAds(""));
        // A lone comma has no non-empty first entry, so it also gives the placeholder.
        assertEquals(Config.RESOURCE_PATH + "images/no-img.png", imageAds(","));
    }

    @Test
    public void avatarIsAnUploadUrlOrTheDisplayName() {
        assertEquals(Config.RESOURCE_PATH + "uploads/avatar/u42.png",
                GSON.fromJson("{\"avatar\":\"u42.png\",\"displayName\":\"Bob\"}", DB_User.class).getAvatar());
        // An empty avatar falls back to the display name, from which an initial can be drawn.
        assertEquals("Carol", GSON.fromJson("{\"avatar\":\"\",\"displayName\":\"Carol\"}", DB_User.class).getAvatar());
    }

    @Test
    public void onlyAnImagePathIsAnImageMessage() {
        User bob = new User("42", "Bob", "", false);
        assertEquals(Config.RESOURCE_PATH + "uploads/chatbox/1.JPG", new UserMessage("uploads/chatbox/1.JPG", 0, bob, "1").getImageUrl());
        // Spaces, or no dot and extension, make the text plain; the extension check ignores case,
        // as 1.JPG shows.
        assertNull(new UserMessage("look at this.png", 0, bob, "2").getImageUrl());
        assertNull(new UserMessage("png", 0, bob, "3").getImageUrl());
    }
}
