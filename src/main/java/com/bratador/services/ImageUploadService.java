/*
 * Uploads a local image file as the raw request body to the image-store endpoint, with the session
 * token in a header. The uploaded-image URI from the server comes back through MessageBusService,
 * and failures use an ImageUploadedError.
 */
package com.bratador.services;

import com.bratador.networking.ErrorResponse;
import com.bratador.networking.MessageBusService;
import com.bratador.networking.helpers.HttpDataHelper;

import java.io.File;

import retrofit.http.Body;
import retrofit.http.Header;
import retrofit.http.POST;
import retrofit.mime.TypedFile;

public class ImageUploadService {

    private MessageBusService<ImageUploadedResponse, ImageUploaderInterface> mService = new MessageBusService<>();

    /**
     * This convenience overload defaults the type to png.
     */
    public void fetch(final String sessionToken, final String imgUri) {
        fetch("png", sessionToken, imgUri);
    }

    public void fetch(String imageType, final String sessionToken, final String imgUri) {
        String url = String.format("%s/image-store", HttpDataHelper.getPawsUrl());

        // The MIME type is built as "image/" plus the given type, e.g. "jpeg" becomes
        // "image/jpeg". imgUri is treated as a file-system path. Nothing here checks that the file
        // exists.
        final TypedFile typedFile = new TypedFile("image/" + imageType, new File(imgUri));

        mService.fetch(url, ImageUploaderInterface.class, new ImageUploadedError(), new MessageBusService.GetResult<ImageUploadedResponse, ImageUploaderInterface>() {

            @Override
            public ImageUploadedResponse getResult(ImageUploaderInterface service) throws Exception {
                return service.go(sessionToken, typedFile);
            }

        });
    }

    /**
     * This is filled by deserializing the server's reply to the upload POST.
     */
    public static class ImageUploadedResponse {
        public String imageUri;
    }

    public static class ImageUploadedError extends ErrorResponse { }

    public interface ImageUploaderInterface {
        @POST("/")
        ImageUploadedResponse go(@Header("session_token") String sessionToken, @Body TypedFile file);
    }
}
