/*
 * Turns an image path into a full URL and shows the downloaded bitmap. A path that does not start
 * with "http" in any letter case gets the API base prefix added. Anything else is used unchanged.
 * One overload downloads and decodes on its own AsyncTask. The others hand the URL to Glide and
 * use SnappySingleton's cache_key as the signature, so changing that key makes Glide treat earlier
 * cached copies as different entries and load again.
 */
package io.snappy.common.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.signature.ObjectKey;

import java.io.InputStream;
import java.net.URL;

public class ImageLoader {

    public static void loadImage(final ImageView view, String imagePath) {
        String mImageUrl;
        if(imagePath == null || !imagePath.toLowerCase().startsWith("http")) {
            mImageUrl = "https://api.example/v1" + imagePath;
        } else {
            mImageUrl = imagePath;
        }
        new AsyncTask<String, Void, Bitmap>(){
            protected Bitmap doInBackground(String... urls){
                Bitmap bitmap = null;
                try{
                    URL url = new URL(urls[0]);
                    try (InputStream stream = url.openStream()) {
                        bitmap = BitmapFactory.decodeStream(stream);
                    }
                }catch (Exception exp){
                    // On any failure the bitmap stays null, so the view is given a null bitmap and
                    // shows no image.
                    exp.printStackTrace();
                }
                return bitmap;
            }

            protected void onPostExecute(Bitmap result){
                view.setImageBitmap(result);
            }
        }.execute(mImageUrl);
    }

    public static void loadImageBitMap(Context context, ImageView view, String imagePath) {
        String mImageUrl;
        if(imagePath == null || !imagePath.toLowerCase().startsWith("http")) {
            mImageUrl = "https://api.example/v1" + imagePath;
        } else {
            mImageUrl = imagePath;
        }
        // Without the cache_key signature, Glide would keep serving its cached bitmap for the same
        // URL even after the app changes the key.
        Glide.with(context).asBitmap().load(mImageUrl).signature(new ObjectKey(SnappySingleton.getInstance().cache_key)).into(view);
    }

    public static void loadImageBitMap(Context context, ImageView view, String imagePath, int placeHolderId) {
        String mImageUrl;
        if(imagePath == null || !imagePath.toLowerCase().startsWith("http")) {
            mImageUrl = "https://api.example/v1" + imagePath;
        } else {
            mImageUrl = imagePath;
        }
        // The same resource serves as the loading placeholder and as the image shown when the load
        // fails.
        Glide.with(context).asBitmap().load(mImageUrl).signature(new ObjectKey(SnappySingleton.getInstance().cache_key)).
                placeholder(placeHolderId)
                .error(placeHolderId)
                .into(view);
    }


    /**
     * Delivers the decoded bitmap to the caller's target instead of an ImageView, so the caller
     * decides what to do with it.
     */
    public static void loadImage(Context context, String imagePath, SimpleTarget<Bitmap> target) {
        String mImageUrl;
        if(imagePath == null || !imagePath.toLowerCase().startsWith("http")) {
            mImageUrl = "https://api.example/v1" + imagePath;
        } else {
            mImageUrl = imagePath;
        }
        Glide.with(context).asBitmap().load(mImageUrl).signature(new ObjectKey(SnappySingleton.getInstance().cache_key)).into(target);
    }



}
