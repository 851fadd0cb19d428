/*
 * Helpers for copying streams and setting view transparency.
 */
package com.lanteria.eduapp;

import android.os.Build;
import android.view.View;
import android.view.animation.AlphaAnimation;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class Utils {

    public static void CopyStream(InputStream is, OutputStream os) throws IOException
    {
        // A 9 MB buffer (1024 × 9216 = 9,437,184 bytes) is allocated on every call.
        final int buffer_size=1024*9216;
        try
        {
            byte[] bytes=new byte[buffer_size];
            for(;;)
            {
                // Copying stops when read returns -1 at end of stream, and only the count actually
                // read is written; neither stream is flushed or closed here.
                int count=is.read(bytes, 0, buffer_size);
                if(count==-1)
                    break;
                os.write(bytes, 0, count);
            }
        }
        catch(Exception ex){ throw ex; }
    }

    public static void SetAlpha(View view, float alpha){
        // View.setAlpha is not available below API 11, so a 1 ms fill-after AlphaAnimation holds
        // the view at that alpha instead.
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB){
            AlphaAnimation animation = new AlphaAnimation(alpha, alpha);
            animation.setDuration(1);
            animation.setFillAfter(true);
            view.startAnimation(animation);
        }else{
            view.setAlpha(alpha);
        }
    }
}
