/*
 * Provides the share screen as a LinearLayout that inflates its own layout and wires two buttons
 * on creation. The share button passes the filename stored by setCurrentVideo to
 * MediaHelpers.shareVideo with the hosting Activity, and the other button calls gotoStart on the
 * host. setupActionBar swaps the action bar contents for a single custom title.
 */
package com.rensazo.redub;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

public class SaveShareView extends LinearLayout 
{
    private static final String TAG = "SaveShareView"; 

    private String mCurrentVideo;
    
    /**
     * Both constructors call this after super; inflating with attachToRoot true makes the layout's
     * views children of this view, which the findViewById calls below depend on.
     */
    protected void initComponent(Context context)
    {
        /* Inflate view from xml resource */
        LayoutInflater.from(context).inflate(R.layout.saveshareview, this, true);

        View view;
        
        view = findViewById(R.id.ssv_share);
        view.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // mCurrentVideo is read when the button is clicked, so setCurrentVideo must run
                // first; until then null is passed.
                MediaHelpers.shareVideo((Activity)getContext(), mCurrentVideo);
            }
        });

        view = findViewById(R.id.ssv_makeAnother);
        // The click casts the context to RedubActivity, so this view must be hosted by one or the
        // click throws ClassCastException.
        view.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                ((RedubActivity)getContext()).gotoStart();
            }
        });

    }

    public void setCurrentVideo(String filename)
    {
        mCurrentVideo = filename;
    }
    
    public SaveShareView(Context context) 
    {
        super(context);
        initComponent(context);
    }

    public SaveShareView(Context context, AttributeSet attrs) 
    {
        super(context, attrs);
        initComponent(context);
    }
    
    public void setupActionBar(ActionBar ab)
    {
        setStandardAB(ab);
    }

    private void setStandardAB(ActionBar ab)
    {
        // Turns off the home, up, logo and title elements so only the custom view set below is
        // shown.
        ab.setDisplayHomeAsUpEnabled(false); 
        ab.setHomeButtonEnabled(false); 
        ab.setDisplayUseLogoEnabled(false); 
        ab.setDisplayShowTitleEnabled(false); 
        ab.setDisplayShowCustomEnabled(true); 
        ActionBar.LayoutParams lp = new ActionBar.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        lp.gravity = Gravity.LEFT|Gravity.CENTER_VERTICAL;
        // Inflated with no parent, so its placement comes from lp, passed to setCustomView.
        View v = LayoutInflater.from(getContext()).inflate(R.layout.singletext_ab, null);
        ab.setCustomView(v, lp);
        TextView tv = (TextView)v.findViewById(R.id.ab_title);
        tv.setText(getResources().getString(R.string.share_title));
    }

}
