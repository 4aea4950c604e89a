// Stand-in for xUtils 2, written for this project.
package com.lidroid.xutils;

import android.app.Activity;
import android.view.View;

import com.lidroid.xutils.util.LogUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Sets @ViewInject fields and binds @OnClick methods of a handler, looking the views up in a root view.
 */
public class ViewUtils {

	public static void inject(Activity activity) {
		inject(activity, activity.getWindow().getDecorView());
	}

	public static void inject(View view) {
		inject(view, view);
	}

	public static void inject(Object handler, View view) {
		for (Class<?> c = handler.getClass(); c != null; c = c.getSuperclass()) {
			String name = c.getName();
			if (name.startsWith("android.") || name.startsWith("java.")) {
				break;
			}
			for (Field field : c.getDeclaredFields()) {
				ViewInject inject = field.getAnnotation(ViewInject.class);
				if (inject != null) {
					View child = view.findViewById(inject.value());
					if (child != null) {
						try {
							field.setAccessible(true);
							field.set(handler, child);
						} catch (IllegalAccessException e) {
							LogUtils.e("cannot set field " + field.getName(), e);
						}
					}
				}
			}
			for (Method method : c.getDeclaredMethods()) {
				OnClick onClick = method.getAnnotation(OnClick.class);
				Class<?>[] params = method.getParameterTypes();
				if (onClick != null && params.length == 1 && params[0].isAssignableFrom(View.class)) {
					method.setAccessible(true);
					for (int id : onClick.value()) {
						View child = view.findViewById(id);
						if (child != null) {
							child.setOnClickListener(new ClickListener(handler, method));
						}
					}
				}
			}
		}
	}

	private static class ClickListener implements View.OnClickListener {
		private final Object handler;
		private final Method method;

		ClickListener(Object handler, Method method) {
			this.handler = handler;
			this.method = method;
		}

		@Override
		public void onClick(View v) {
			try {
				method.invoke(handler, v);
			} catch (InvocationTargetException e) {
				LogUtils.e(method.getName() + " failed", e.getCause());
			} catch (IllegalAccessException e) {
				LogUtils.e(method.getName() + " failed", e);
			}
		}
	}
}
