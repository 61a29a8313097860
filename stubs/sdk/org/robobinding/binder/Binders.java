// Stand-in for the old RoboBinding API: inflates a layout as the activity's content and fills
// each TextView carrying bind:text="{property}" (namespace http://robobinding.org/android)
// from the presentation model's getter at bind time. Like RoboBinding's setters on a
// @PresentationModel, a change of the property's field (say by its setter) makes the view read
// the getter again: the field is compared whenever the main thread goes idle, until the activity
// is destroyed.
package org.robobinding.binder;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;
import android.os.MessageQueue;
import android.util.AttributeSet;
import android.view.InflateException;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class Binders {
    public static final String NAMESPACE = "http://robobinding.org/android";
    private static final String[] PREFIXES = {"android.widget.", "android.webkit.", "android.app.", "android.view."};

    public static View bind(final Activity activity, int layoutId, final Object presentationModel) {
        final LayoutInflater inflater = LayoutInflater.from(activity).cloneInContext(activity);
        final List<View> views = new ArrayList<View>();
        final List<String> properties = new ArrayList<String>();
        inflater.setFactory2(new LayoutInflater.Factory2() {
            @Override
            public View onCreateView(View parent, String name, Context context, AttributeSet attrs) {
                // Only bind:text is read here, and other bind: attributes are ignored, while
                // RoboBinding also binds attributes such as visibility and click events.
                String value = attrs.getAttributeValue(NAMESPACE, "text");
                if (value == null) {
                    return null; // the inflater makes this view as usual
                }
                View view = create(inflater, name, context, attrs);
                views.add(view);
                // "{p}" and "${p}" are both reduced to p and bound one way only. In RoboBinding,
                // "${p}" is two-way, so text typed into the view would reach the model's setter,
                // which never happens here.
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
        final Object[] seen = new Object[views.size()];
        for (int i = 0; i < views.size(); i++) {
            seen[i] = show(views.get(i), presentationModel, properties.get(i));
        }
        Looper.myQueue().addIdleHandler(new MessageQueue.IdleHandler() {
            @Override
            public boolean queueIdle() {
                if (activity.isDestroyed()) {
                    return false;
                }
                for (int i = 0; i < views.size(); i++) {
                    if (!Objects.equals(seen[i], field(presentationModel, properties.get(i)))) {
                        seen[i] = show(views.get(i), presentationModel, properties.get(i));
                    }
                }
                return true;
            }
        });
        return root;
    }

    /** Fills the view from the getter; returns the property's field as the getter left it. */
    private static Object show(View view, Object model, String property) {
        if (view instanceof TextView) {
            Object value = read(model, property);
            ((TextView) view).setText(value == null ? "" : String.valueOf(value));
        }
        return field(model, property);
    }

    private static Object field(Object model, String property) {
        for (Class<?> c = model.getClass(); c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(property);
                f.setAccessible(true);
                return f.get(model);
            } catch (NoSuchFieldException e) {
                // look in the superclass
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
        return null;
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
            // Getters are found with getMethod, so a non-public getter is not found and binding
            // fails with IllegalArgumentException.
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
