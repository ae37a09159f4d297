/*
 * Layout inflater factory that builds views for unqualified tag names by reflection and then
 * applies some attributes itself. Text, src and background resource ids resolve through the
 * Resources passed in, not the inflating context. Fonts come from WPFonts, colour hints go to an
 * IHintListener, and "animate" and "avatar" start slide-and-fade entry animations. Dotted tags and
 * any construction failure return null, which lets LayoutInflater build the view itself.
 */
package info.wellavan.launcher7;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.TextView;

import com.taltelio.android.wp7ui.WPFonts;

import info.wellavan.launcher7.anim.ExponentInterpolator;

import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;

public class TestFactory2 implements LayoutInflater.Factory
{
    /**
     * Constructor argument array reused and refilled on every call.
     */
    final Object[] mArgs = new Object[2];
	/**
	 * The (Context, AttributeSet) constructor signature that inflatable views provide.
	 */
	final static Class[] mSignature = new Class[]{Context.class, AttributeSet.class};
    final static Class[] mSignature2 = new Class[]{CharSequence.class};
    final static Class[] mSignature3 = new Class[]{Drawable.class};
    Context mContext;
    /**
     * Used only to open the avatar file.
     */
    Context mPackageContext;
    /**
     * Source for every text, src and background resource id applied here.
     */
    Resources mRes;
    IHintListener mListener;
    
    public TestFactory2(Context ctx, Resources res, IHintListener listener, Context packageContext)
    {
    	mRes = res;
    	mContext = ctx;
    	mListener = listener;
    	mPackageContext = packageContext;
    }
	
    public static interface IHintListener
    {
        public void setForegroundHint(int color);
        public void setCacheColorHint();
    }
    
	@Override
	public View onCreateView(String name, Context context, AttributeSet attrs)
	{
		View view = null;
		
        // Fully qualified tags get null so the inflater handles them normally.
        if(name.indexOf('.') == -1)
        {
        	String fullName = null;
        	
        	// Three names map to fixed classes; any other bare name becomes android.widget plus
        	// the name, e.g. "TextView" gives android.widget.TextView.
        	if("view".equalsIgnoreCase(name))
        		fullName = "android.view.View";
        	else
            if("autotextview".equalsIgnoreCase(name))
                fullName = "info.wellavan.launcher7.views.AutoTextView";
        	else
        	if("listitemtile".equalsIgnoreCase(name))
        		fullName = "info.wellavan.launcher7.views.ListItemTile";
        	else
        	    fullName = "android.widget." + name;
        	
        	try
        	{
        		// Loaded through mContext's class loader so this app's own view classes resolve.
        		Class cls = mContext.getClassLoader().loadClass(fullName);
        		Constructor<View> ctor = cls.getConstructor(mSignature);
        		mArgs[0] = context;
        		mArgs[1] = attrs;
        		view = (View)ctor.newInstance(mArgs);
        		
        		// Every attribute is matched by name, case-insensitively; only the names listed
        		// below have any effect here.
        		int ln = attrs.getAttributeCount();
        		for(int i=0; i<ln; i++)
        		{
            		String tname = attrs.getAttributeName(i);
            		
            		if("text".equalsIgnoreCase(tname))
            		{
            			// -1 means the value is not a resource reference; literal values are left
            			// to the view's own constructor.
            			int res = attrs.getAttributeResourceValue(i, -1);
            			if(res != -1)
            			{
            				try
            				{
	            				// Reflection lets any view with setText(CharSequence) take the
	            				// string. A failure is logged and the remaining attributes are
	            				// still applied.
	            				Method m = view.getClass().getMethod("setText", mSignature2);
	            				m.invoke(view, mRes.getString(res));
            				}
            				catch(Exception e)
            				{
            					Log.e("gllauncher", "Failed to invoke setText on " + view, e);
            				}
            			}
            		}
            		else
            		if("src".equalsIgnoreCase(tname))
        			{
            			int res = attrs.getAttributeResourceValue(i, -1);
            			if(res != -1)
            			{
            				try
            				{
	            				// Needs a public setImageDrawable(Drawable) on the view's class,
	            				// as on ImageView.
	            				Method m = view.getClass().getMethod("setImageDrawable", mSignature3);
	            				m.invoke(view, mRes.getDrawable(res));
	            			}
            				catch(Exception e)
            				{
       					        Log.e("gllauncher", "Failed to invoke setImageDrawable on " + view, e);
       				        }
            			}
        			}
            		else
            		if("background".equalsIgnoreCase(tname))
        			{
            			int res = attrs.getAttributeResourceValue(i, -1);
            			if(res != -1)
            			{
            				try
            				{
    	            			Method m = view.getClass().getMethod("setBackgroundDrawable", mSignature3);
    		            		m.invoke(view, mRes.getDrawable(res));
            				}
				            catch(Exception e)
					        {
				        	    Log.e("gllauncher", "Failed to invoke setBackgroundDrawable on " + view, e);
				            }
            			}
        			}
            		else
            		if("lightFont".equalsIgnoreCase(tname))
                    {
                        // Ignored on views that are not TextViews.
                        if(view instanceof TextView)
                        {
                            ((TextView)view).setTypeface(WPFonts.getFontSet().getLight());
                        }
                    }
            		else
                    if("boldFont".equalsIgnoreCase(tname))
                    {
                        // setPaintFlags replaces all existing paint flags with anti-alias, fake
                        // bold and subpixel text.
                        if(view instanceof TextView)
                        {
                            ((TextView)view).setTypeface(WPFonts.getFontSet().getLight());
                            ((TextView)view).setPaintFlags(Paint.ANTI_ALIAS_FLAG | Paint.FAKE_BOLD_TEXT_FLAG | Paint.SUBPIXEL_TEXT_FLAG);
                        }
                    }	
            		else
            		if("foregroundHint".equalsIgnoreCase(tname))
            		{
            		    // Parsed as a colour string such as "#FF000000"; values that fail to parse
            		    // are silently ignored.
            		    String value = attrs.getAttributeValue(i);
            		        try { 
            		        	int color = Color.parseColor(value);
            		        	if(mListener != null)
            		        		mListener.setForegroundHint(color);
            		        } catch(Exception e) {}
            		}
            		else
            		if("cacheColorHint".equalsIgnoreCase(tname))
            		{
            			// Only the attribute's presence matters; its value is never read.
            			if(mListener != null)
            				mListener.setCacheColorHint();
            		}
                    else
                    if("avatar".equalsIgnoreCase(tname))
                    {
                        if(view instanceof ImageView)
                        {
                            String value = attrs.getAttributeValue(i);
                        	// The value must be exactly "full" (case-sensitive, unlike the name
                        	// match) and the view an ImageView.
                        	if("full".equals(value))
                        	{
                        		loadAvatarFull((ImageView)view);
                        	}
                        }
                    }
                    else
                    if("animate".equalsIgnoreCase(tname))
                    {
            			String value = attrs.getAttributeValue(i);
                        // Value format is name[,delay[,speed]].
                        setAnimation(view, value);
                    }

        		}// end for...
                
        		// Returned even when some attribute above failed to apply.
        		return view;
        	}
            catch(Exception e)
            {
            	Log.i("gllauncher", "Fuxed", e);
            	// Null here lets the inflater try creating the view itself.
            	return null;
            }
        }
        else
        {
        	return null;
        }
	}
	
	private void setAnimation(View tv, String which)
	{
        if(which != null)
        {
            int delay = 0;
            int speed = 500;
            // For example, "fromRight,200,300" gives delay 200 ms and speed 300 ms. For
            // "fromLeft,100", parts[2] does not exist, that exception is caught, and speed stays
            // 500.
            int offset = which.indexOf(',');
            if(offset >= 0)
            {
                String[] parts = which.split(",", 3);
                which = parts[0];
                
                try
                {
                    delay = Integer.parseInt(parts[1]);
                }
                catch(Exception e)
                {
                    Log.e("gllauncher", "Invalid delay from :" + which, e);
                }
    
                try
                {
                    speed = Integer.parseInt(parts[2]);
                }
                catch(Exception e)
                {
                    Log.e("gllauncher", "Invalid speed from : " + which, e);
                }
            }
            
            Animation anim = null;
            // Starts 75% of the view's own width to the side and slides into place; unknown names
            // leave anim null, so nothing animates.
            if("fromRight".equalsIgnoreCase(which))
                anim = new TranslateAnimation(
                    TranslateAnimation.RELATIVE_TO_SELF, 0.75f,
                    TranslateAnimation.RELATIVE_TO_SELF, 0f,
                    TranslateAnimation.RELATIVE_TO_SELF, 0f,
                    TranslateAnimation.RELATIVE_TO_SELF, 0f); 
            else
            if("fromLeft".equalsIgnoreCase(which))
                anim = new TranslateAnimation(
                    TranslateAnimation.RELATIVE_TO_SELF, -0.75f,
                    TranslateAnimation.RELATIVE_TO_SELF, 0f,
                    TranslateAnimation.RELATIVE_TO_SELF, 0f,
                    TranslateAnimation.RELATIVE_TO_SELF, 0f);
            
            if(anim != null)
            {
                AnimationSet set = new AnimationSet(true);
                
                anim.setDuration(speed);
                anim.setRepeatCount(0);
                anim.setStartOffset(delay);
                
                ExponentInterpolator ei = new ExponentInterpolator(6.0f);
                ei.test = true;
                
                anim.setInterpolator(ei);
                set.addAnimation(anim);
    
                AlphaAnimation alph = new AlphaAnimation(0, 1);
                // The fade takes half the slide time, e.g. 250 ms of 500, and both start after the
                // same delay.
                alph.setDuration(speed / 2);
                alph.setRepeatCount(0);
                alph.setStartOffset(delay);
                set.addAnimation(alph);

                tv.startAnimation(set);
            }
        }
	}

    /**
     * Reads avatar_full.png from the package context's private files and slides it in from one
     * full width to the right while fading in. Any failure, such as a missing file, is logged and
     * shows the sparkle drawable instead.
     */
    private void loadAvatarFull(ImageView iv) {
        InputStream is = null;
        try {
        	is = mPackageContext.openFileInput("avatar_full.png");
        	Bitmap bmp = BitmapFactory.decodeStream(is);
        	iv.setImageBitmap(bmp);
        	
        	ExponentInterpolator ei = new ExponentInterpolator(6.0f);
            ei.test = true;
            
            // The set does not share an interpolator, so the translate keeps its own and the alpha
            // keeps its default.
            final AnimationSet as = new AnimationSet(false);
            final TranslateAnimation tan = new TranslateAnimation(
                TranslateAnimation.RELATIVE_TO_SELF, 1.00f,
                TranslateAnimation.RELATIVE_TO_SELF, 0f,
                TranslateAnimation.RELATIVE_TO_SELF, 0f,
                TranslateAnimation.RELATIVE_TO_SELF, 0f);
            tan.setDuration(500);
            tan.setRepeatCount(0);
            tan.setInterpolator(ei);
            // The slide starts 500 ms in, after the fade has begun at 350 ms.
            tan.setStartOffset(500);
            as.addAnimation(tan);
            final AlphaAnimation alph = new AlphaAnimation(0, 1);
            alph.setDuration(500);
            alph.setRepeatCount(0);
            alph.setStartOffset(350);
            as.addAnimation(alph);
            iv.startAnimation(as);
    	}
    	catch(Exception e) {
    	    Log.e("gllauncher", "Failed to load avatar", e);
    	    iv.setImageResource(R.drawable.sparkle);
    	}
    	finally {
    		// The stream is closed on every path; a close error is ignored.
    		if(is != null)
    		try { is.close(); } catch(Exception e) { }
    	}
    }
}
