package com.tallalix.updateself.util;

import android.app.ActivityThread;
import android.app.Application;
import android.content.res.Resources;

import java.lang.reflect.Field;

public class RClassUtils {
	private RClassUtils() {
	}

	// 通过反射获取r文件
	/**
     * Gets r field by names.
     *
     * @param packageName the package name
     * @param innerClassName the inner class name
     * @param fieldNames the field names
     * @return the r field by names
     * @throws Exception the exception
     */
    public static int getRFieldByNames(String packageName,
			String innerClassName, String... fieldNames) throws Exception {
		// Nested R classes are binary-named with '$', e.g. "com.example.R$drawable"; Class.forName
		// throws ClassNotFoundException if the class is absent.
		String className = packageName + ".R$" + innerClassName;
		Class<?> innerClass = Class.forName(className);
		Field innerClassField = null;
		NoSuchFieldException retENsf = null;
		final int N = fieldNames.length;
		// Names are tried in order and the first one found wins, so list the preferred name first.
		for (int i = 0; i < N; i++) {
			try {
				innerClassField = innerClass.getField(fieldNames[i]);
			} catch (NoSuchFieldException e) {
				// Only the last lookup failure is kept; it is rethrown if no name matched.
				retENsf = e;
			}
			if (null != innerClassField) {
				return innerClassField.getInt(null);
			}
		}
		if (retENsf != null) {
			throw retENsf;
		}
		// Reached only when no field names were passed.
		return -1;
	}

	/**
     * Gets r field by name.
     *
     * @param packageName the package name
     * @param innerClassName the inner class name
     * @param fieldName the field name
     * @return the r field by name
     * @throws Exception the exception
     */
    public static int getRFieldByName(String packageName,
			String innerClassName, String fieldName) throws Exception {
		// Unlike getRFieldByNames, a missing field throws NoSuchFieldException here rather than
		// trying alternatives.
		String className = packageName + ".R$" + innerClassName;
		Class<?> innerClass = Class.forName(className);
		Field innerClassField = innerClass.getField(fieldName);
		if (null != innerClassField) {
			return innerClassField.getInt(null);
		}
		return -1;
	}

	/**
     * Gets id by name.
     *
     * @param packageName the package name
     * @param idName the id name
     * @return the id by name
     * @throws Exception the exception
     */
    public static int getIdByName(String packageName, String idName)
			throws Exception {
		return getRFieldByName(packageName, "id", idName);
	}

	/**
     * Gets drawable by names.
     *
     * @param packageName the package name
     * @param drawableNames the drawable names
     * @return the drawable by names
     * @throws Exception the exception
     */
    public static int getDrawableByNames(String packageName, String... drawableNames) throws Exception {
		return getRFieldByNames(packageName, "drawable", drawableNames);
	}

	/**
     * Gets drawable by name.
     *
     * @param name the name
     * @param defPackage the def package
     * @return the drawable by name
     */
    public static int getDrawableByName(String name, String defPackage) {
		return getResourceByName(name, "drawable", defPackage);
	}

	/**
     * Gets color by name.
     *
     * @param packageName the package name
     * @param colorName the color name
     * @return the color by name
     * @throws Exception the exception
     */
    public static int getColorByName(String packageName, String colorName)
			throws Exception {
		// Goes through the varargs lookup with a single name, so a missing color throws
		// NoSuchFieldException.
		return getRFieldByNames(packageName, "color", colorName);
	}

	/**
     * Gets dimen by name.
     *
     * @param packageName the package name
     * @param dimenName the dimen name
     * @return the dimen by name
     * @throws Exception the exception
     */
    public static int getDimenByName(String packageName, String dimenName) throws Exception {
        return getRFieldByNames(packageName, "dimen", dimenName);
    }

	/**
     * Gets resource by name.
     *
     * @param name the name
     * @param defType the def type
     * @param defPackage the def package
     * @return the resource by name
     */
    public static int getResourceByName(String name, String defType, String defPackage) {
		// Resources.getSystem() holds only framework resources, so app names are looked up in the
		// running app's resources, which hold the framework's too; getIdentifier returns 0 when
		// nothing matches.
		Application app = ActivityThread.currentApplication();
		return (app != null ? app.getResources() : Resources.getSystem()).getIdentifier(name, defType, defPackage);
	}
}
