// Stand-in for the old RoboBinding API: inflates a layout as the activity's content and fills
// each TextView carrying bind:text="{property}" (namespace http://robobinding.org/android)
// from the presentation model's getter, once, at bind time (no change tracking).
package org.robobinding.binder;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.InflateException;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

public class Binders {
    public static final String NAMESPACE = "http://robobinding.org/android";
    private static final String[] PREFIXES = {"android.widget.", "android.webkit.", "android.app.", "android.view."};

    public static View bind(Activity activity, int layoutId, Object presentationModel) {
        final LayoutInflater inflater = LayoutInflater.from(activity).cloneInContext(activity);
        final List<View> views = new ArrayList<View>();
        final List<String> properties = new ArrayList<String>();
        inflater.setFactory2(new LayoutInflater.Factory2() {
            @Override
            public View onCreateView(View parent, String name, Context context, AttributeSet attrs) {
                String value = attrs.getAttributeValue(NAMESPACE, "text");
                if (value == null) {
                    return null; // the inflater makes this view as usual
                }
                View view = create(inflater, name, context, attrs);
                views.add(view);
                properties.add(value.replace("$", "").replace("{", "").replace("}", "").trim());
                return view;
            }

            @Override
            public View onCreateView(String name, Context context, AttributeSet attrs) {
                return onCreateView(null, name, context, attrs);
            }
        });
        ViewGroup content = (ViewGroup) activity.getWindow().getDecorView().findViewById(android.R.id.content);
        View root = inflater.inflate(layoutId, content, false);
        activity.setContentView(root, root.getLayoutParams());
        for (int i = 0; i < views.size(); i++) {
            if (views.get(i) instanceof TextView) {
                Object value = read(presentationModel, properties.get(i));
                ((TextView) views.get(i)).setText(value == null ? "" : String.valueOf(value));
            }
        }
        return root;
    }

    private static View create(LayoutInflater inflater, String name, Context context, AttributeSet attrs) {
        try {
            if (name.indexOf('.') >= 0) {
                return inflater.createView(context, name, null, attrs);
            }
            for (String prefix : PREFIXES) {
                try {
                    return inflater.createView(context, name, prefix, attrs);
                } catch (ClassNotFoundException e) {
                    // try the next package
                }
            }
            throw new ClassNotFoundException(name);
        } catch (ClassNotFoundException e) {
            InflateException ie = new InflateException("Binders: no view class " + name);
            ie.initCause(e);
            throw ie;
        }
    }

    private static Object read(Object model, String property) {
        String cap = Character.toUpperCase(property.charAt(0)) + property.substring(1);
        Method getter;
        try {
            getter = model.getClass().getMethod("get" + cap);
        } catch (NoSuchMethodException e) {
            try {
                getter = model.getClass().getMethod("is" + cap);
            } catch (NoSuchMethodException e2) {
                throw new IllegalArgumentException("Binders: " + model.getClass().getName()
                        + " has no property " + property);
            }
        }
        try {
            return getter.invoke(model);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        } catch (InvocationTargetException e) {
            throw new IllegalStateException(e.getCause());
        }
    }
}
