package com.lanvafen.v8launcher;

import android.content.Context;
import android.os.ParcelFileDescriptor;

import java.io.InputStream;

public class StreamRequestBuilder<ModelType> extends DrawableRequestBuilder<ModelType>
{
    private final ModelLoader<ModelType, InputStream> streamLoader;
    private final ModelLoader<ModelType, ParcelFileDescriptor> fileDescriptorLoader;
    private final RequestManager.EngineHolder engineHolder;

    StreamRequestBuilder(Class<ModelType> modelClass, ModelLoader<ModelType, InputStream> streamLoader,
            ModelLoader<ModelType, ParcelFileDescriptor> fileDescriptorLoader, Context context, ImageLoader3 imageLoader,
            RequestTracker requestTracker, Engine engine, RequestManager.EngineHolder engineHolder) {
        // The load provider is built in a static helper because the super call must come first.
        super(context, modelClass,
                buildLoadProvider(imageLoader, streamLoader, fileDescriptorLoader, StreamResource.class, BitmapResource.class, null),
                imageLoader, requestTracker, engine);
        this.streamLoader = streamLoader;
        this.fileDescriptorLoader = fileDescriptorLoader;
        this.engineHolder = engineHolder;
    }

    /**
     * Returns null when neither a stream loader nor a file descriptor loader is given.
     */
    private static <A, Z, R> LoadProvider<A, ImageModel, Z, R> buildLoadProvider(ImageLoader3 imageLoader,
            ModelLoader<A, InputStream> streamLoader, ModelLoader<A, ParcelFileDescriptor> fileDescriptorLoader,
            Class<Z> resourceClass, Class<R> transcodedClass, ResourceTranscoder<Z, R> transcoder)
    {
        if (streamLoader == null && fileDescriptorLoader == null) {
            return null;
        }

        // Without an explicit transcoder, the one registered on imageLoader for these classes is
        // used.
        if (transcoder == null) {
            transcoder = imageLoader.getTranscoder(resourceClass, transcodedClass);
        }
        ResourceEncoder encoder = imageLoader.getEncoder(ImageModel.class, resourceClass);
        MultiModelLoader modelLoader = new MultiModelLoader<>(streamLoader, fileDescriptorLoader);
        return new LoadProvider<A, ImageModel, Z, R>(modelLoader, transcoder, encoder);
    }
}
