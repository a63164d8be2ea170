/*
 * Creates a view binding by reflection: it finds the owner's nearest generic superclass, takes its
 * first type argument as the binding class and calls that class's static bind(View) on the
 * inflated root.
 */
package com.dalvano.lib_business.base.view;

import android.view.View;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;

/** Binds an inflated layout with the binding class that a base class's subclass names as its type argument. */
final class ViewBindings {
    private ViewBindings() {
    }

    @SuppressWarnings("unchecked")
    static <VB> VB bind(Object owner, View root) {
        Type type = owner.getClass().getGenericSuperclass();
        Class<?> cls = owner.getClass();
        // For FQNodeActivity extends BaseActivity<ActivityFqNodeBinding> the first check already
        // matches; a non-generic subclass in between costs one step up per pass.
        while (!(type instanceof ParameterizedType)) {
            cls = cls.getSuperclass();
            type = cls.getGenericSuperclass();
        }
        try {
            Class<?> bindingClass = (Class<?>) ((ParameterizedType) type).getActualTypeArguments()[0];
            return (VB) bindingClass.getMethod("bind", View.class).invoke(null, root);
        } catch (ReflectiveOperationException e) {
            // A type argument with no public static bind(View), or a bind that throws, surfaces as
            // IllegalStateException naming the owner class.
            throw new IllegalStateException("no view binding for " + owner.getClass().getName(), e);
        }
    }
}
