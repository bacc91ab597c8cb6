/*
 * Uploads a JPEG file to the image-store path and returns the imageUri from the response. A file
 * name without an extension raises IOException, which becomes OperationFailedException, while any
 * other extension raises IllegalArgumentException, which passes through uncaught.
 */
package com.bratador.networking.helpers;

import android.util.Log;

import com.bratador.exceptions.OperationFailedException;

import java.io.File;
import java.io.IOException;

public class PhotoHelper {
    public static String TAG = PhotoHelper.class.getSimpleName();

    public static String uploadImage(File image) throws OperationFailedException {
        String url = String.format("%s/image-store", HttpDataHelper.getPawsUrl());

        ApiResponse<UploadImageResponse> response;
        try {
            Log.d(TAG, "Request started: " + url);
            response = HttpDataHelper.makeRequestWithImage(url, image, null, UploadImageResponse.class);
            Log.d(TAG, "Request finished: " + url);
        } catch (IOException e) {
            throw new OperationFailedException(e);
        }

        // Status 400 or above becomes OperationFailedException before the body's imageUri is read.
        if (response.httpStatusCode >= 400) {
            throw new OperationFailedException(response.httpStatusCode);
        }

        return response.value.imageUri;
    }

    @SuppressWarnings("unused")
    private static class UploadImageResponse {
        public String imageUri;
    }
}
