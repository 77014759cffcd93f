package com.dorlalix.client.compat;

import java.net.URI;

import net.minecraft.class_124;
import net.minecraft.class_2558;
import net.minecraft.class_2561;
import net.minecraft.class_2583;
import net.minecraft.class_310;
import net.minecraft.class_370;

/**
 * UI helpers for announcing an available update: a toast and a chat message.
 */
public final class UpdateUiCompat {
  private UpdateUiCompat() {}

  /** Shows a system toast with the given title and message component. */
  public static void addUpdateToast(class_2561 title, class_2561 message) {
    class_370.method_1990(class_310.method_1551().method_1566(), class_370.class_9037.field_47588, title, message);
  }

  /** Builds a chat component for the update-available message. */
  public static class_2561 buildUpdateChatMessage(String tagName, String downloadUrl) {
    // A null tag name becomes empty text, so the message still renders with only the prefix.
    var msg = class_2561.method_43470("[DorlaLix] Update available: ")
        .method_27692(class_124.field_1054)
        .method_10852(class_2561.method_43470(tagName != null ? tagName : "")
            .method_27692(class_124.field_1068));
    // With no download URL the message ends after the tag name and carries no link.
    if (downloadUrl != null) {
      try {
        // The URL is parsed up front because the click event needs a URI, and a parse failure
        // falls back to plain text instead of dropping the URL.
        var uri = URI.create(downloadUrl);
        msg = msg.method_10852(class_2561.method_43470(" — "))
            .method_10852(class_2561.method_43470("download")
                .method_27696(class_2583.field_24360
                    .method_10977(class_124.field_1075)
                    .method_10958(new class_2558.class_10608(uri))));
      } catch (IllegalArgumentException ignored) {
        // Not a valid URI: show the raw URL as plain text instead of a clickable link.
        msg = msg.method_10852(class_2561.method_43470(" — " + downloadUrl));
      }
    }
    return msg;
  }
}
