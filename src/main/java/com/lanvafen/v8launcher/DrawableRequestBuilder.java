package com.lanvafen.v8launcher;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

public class DrawableRequestBuilder<ModelType>
        extends GenericRequestBuilder<ModelType, ImageModel, StreamResource, BitmapResource>
{
    /**
     * Cross-fade is applied by default.
     */
    DrawableRequestBuilder(Context context, Class<ModelType> modelClass,
            ModelLoaders<ModelType, ImageModel, StreamResource, BitmapResource> streamModelLoader,
            ImageLoader3 imageLoader, RequestTracker requestTracker, Engine engine)
    {
        super(context, modelClass,
                streamModelLoader,
                BitmapResource.class,
                imageLoader,
                requestTracker,
                engine);
        setCrossFade();
    }

    /**
     * Hooks applyFitCenter and applyCenterCrop are mapped onto the public transform setters.
     */
    @Override
    void applyFitCenter()
    {
        withFitCenter();
    }

    @Override
    void applyCenterCrop()
    {
        withCenterCrop();
    }

    public DrawableRequestBuilder<ModelType> withCenterCrop()
    {
        return setTransformations(imageLoader.centerCropTransform());
    }

    public DrawableRequestBuilder<ModelType> withFitCenter()
    {
        return setTransformations(imageLoader.fitCenterTransform());
    }

    /**
     * Final because the constructor calls it, so subclasses cannot change what runs before their
     * own fields are set.
     */
    public final DrawableRequestBuilder<ModelType> setCrossFade()
    {
        super.animate(new CrossFadeFactory());
        return this;
    }

    public DrawableRequestBuilder<ModelType> skipMemoryCache()
    {
        super.disableMemoryCache();
        return this;
    }

    /**
     * The cast relies on duplicate returning an object of this runtime class.
     */
    public DrawableRequestBuilder<ModelType> copy()
    {
        return (DrawableRequestBuilder<ModelType>) super.duplicate();
    }
    
    /**
     * Each setter forwards to the base builder and returns this for chaining.
     */
    public DrawableRequestBuilder<ModelType> setPlaceholder( int resourceId ) {
        super.placeholder( resourceId );
        return this;
    }

    public DrawableRequestBuilder<ModelType> setOverride(int width, int height) {
        super.override(width, height);
        return this;
    }

    public DrawableRequestBuilder<ModelType> setPlaceholderDrawable(Drawable placeholder) {
        super.placeholderDrawable(placeholder);
        return this;
    }

    public DrawableRequestBuilder<ModelType> setCallback(ImageCallbackSource<ImageModel> callbackSource) {
        super.callbackSource(callbackSource);
        return this;
    }

    public DrawableRequestBuilder<ModelType> setErrorSource(PlaceholderProvider errorPlaceholder) {
        super.errorSource(errorPlaceholder);
        return this;
    }

    public DrawableRequestBuilder<ModelType> setRequestListener(RequestListener<ImageModel, StreamResource> requestListener) {
        super.listener(requestListener);
        return this;
    }

    public DrawableRequestBuilder<ModelType> setAnimation(TransitionFactory transitionFactory) {
        super.transition(transitionFactory);
        return this;
    }

    public DrawableRequestBuilder<ModelType> setModel(ModelType model) {
        super.load(model);
        return this;
    }

    public DrawableRequestBuilder<ModelType> setSkipCache(boolean skipCache) {
        super.skipCache(skipCache);
        return this;
    }

    public DrawableRequestBuilder<ModelType> setTransformations(ImageTransform<StreamResource>... transformations) {
        super.transform(transformations);
        return this;
    }

    @Override
    public ImageTarget<BitmapResource> into(ImageView view) {
        return super.into(view);
    }

    /**
     * Delegates to copy, so clone yields the same typed duplicate.
     */
    @Override
    public Object clone()
    {
        return copy();
    }
}
