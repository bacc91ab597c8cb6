/*
 * Fetches one feed's messages, falling back to the model cache when the request throws
 * IOException. A fresh result has author and text trimmed and is stored in the cache under the
 * feed id, while a cached result is returned unchanged. A 403 becomes PermissionDeniedException
 * and any other status of 400 or above becomes OperationFailedException.
 */
package com.bratador.networking.helpers;

import com.bratador.cache.ModelCache;
import com.bratador.cache.SessionState;
import com.bratador.exceptions.OperationFailedException;
import com.bratador.exceptions.PermissionDeniedException;
import com.bratador.models.Message;
import com.bratador.models.Messages;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

public class MessageHelper {
    public static Messages getMessages(int feedId) throws OperationFailedException, PermissionDeniedException {
        Messages result;

        String url = String.format(Locale.US, "%s/messages/%d", HttpDataHelper.getPawsUrl(), feedId);

        ApiResponse<Messages> response;
        try {
            response = HttpDataHelper.makeGetRequest(url, SessionState.sessionToken, Messages.class);
        } catch (IOException e) {
            result = ModelCache.getInstance().getFeed(feedId);
            if (result == null) {
                throw new OperationFailedException(e);
            } else {
                // This response keeps the status -1, so the status checks pass and
                // isCachedResponse() skips cleaning and re-caching; for example, feed 7 with no
                // network and a cached copy returns that copy.
                response = new ApiResponse<>();
                response.value = result;
            }
        }

        // Checked before the general 400-or-above rule, so a 403 gets its own exception.
        if (response.httpStatusCode == 403) {
            throw new PermissionDeniedException();
        } else if (response.httpStatusCode >= 400) {
            throw new OperationFailedException(response.httpStatusCode);
        } else {
            if (!response.isCachedResponse()) {
                cleanData(response.value.messages);
                ModelCache.getInstance().addFeed(response.value, feedId);
            }
        }

        return response.value;
    }

    /**
     * Calls trim on both fields of every message, so each message needs non-null author and text.
     */
    private static void cleanData(List<Message> messages) {
        for (Message message : messages) {
            message.author = message.author.trim();
            message.text = message.text.trim();
        }
    }
}
