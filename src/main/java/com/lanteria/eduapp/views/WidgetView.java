/*
 * A bar inflated from view_widget with five image buttons, each forwarding its click to the
 * matching Listener method: home, facebook, twitter, email and link. All three constructors run
 * the same init, so the bar behaves the same whether it is built in code or from XML. Clicks reach
 * a listener only after setListener supplies one; until then, or after it is set to null, they are
 * ignored.
 */
package com.lanteria.eduapp.views;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import library.bookreader.R;

public class WidgetView extends LinearLayout {

    public interface Listener {
        void onHomeClicked();

        void onFacebookClicked();

        void onTwitterClicked();

        void onEmailClicked();

        void onLinkClicked();
    }

    /**
     * Read at click time rather than captured in init, so a listener set after construction, or
     * replaced later, receives the clicks that follow.
     */
    private Listener listener;

    @SuppressLint("NewApi")
    public WidgetView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    public WidgetView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public WidgetView(Context context) {
        super(context);
        init(context);
    }

    private void init(Context context) {
        // Inflation must come first, because the findViewById calls below search the children this
        // adds to the view and would return null without it.
        inflate(context, R.layout.view_widget, this);
        ImageView home = (ImageView) findViewById(R.id.widget_home);
        ImageView facebook = (ImageView) findViewById(R.id.widget_facebook);
        ImageView twitter = (ImageView) findViewById(R.id.widget_twitter);
        ImageView email = (ImageView) findViewById(R.id.widget_email);
        ImageView link = (ImageView) findViewById(R.id.widget_link);
        home.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onHomeClicked();
                }
            }
        });
        facebook.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onFacebookClicked();
                }
            }
        });
        twitter.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onTwitterClicked();
                }
            }
        });
        email.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onEmailClicked();
                }
            }
        });
        link.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onLinkClicked();
                }
            }
        });

    }

    /**
     * Passing null makes every button a no-op without removing the click handlers.
     */
    public void setListener(Listener listener) {
        this.listener = listener;
    }
}
