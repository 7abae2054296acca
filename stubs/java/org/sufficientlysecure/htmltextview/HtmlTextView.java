/*
 * Replacement for the HtmlTextView library's view (not served by a package registry): a TextView
 * whose setHtml(int) reads a raw resource and shows it as HTML.
 */
package org.sufficientlysecure.htmltextview;

import android.content.Context;
import android.text.Html;
import android.util.AttributeSet;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class HtmlTextView extends TextView {
    public HtmlTextView(Context context) {
        super(context);
    }

    public HtmlTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public HtmlTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Shows the raw resource's HTML, read as UTF-8.
     */
    public void setHtml(int resId) {
        ByteArrayOutputStream html = new ByteArrayOutputStream();
        try (InputStream in = getContext().getResources().openRawResource(resId)) {
            byte[] buffer = new byte[4096];
            int read;
            while ((read = in.read(buffer)) != -1) {
                html.write(buffer, 0, read);
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        setText(Html.fromHtml(new String(html.toByteArray(), java.nio.charset.StandardCharsets.UTF_8)));
    }
}
