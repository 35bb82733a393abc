/*
 * Base for actions configured from XML attributes. setAttribute fills fields by name through
 * reflection, and getRealValue turns an attribute expression into a concrete string. Subclasses
 * implement perform and leave their outcome in value, which getValue returns.
 */
package com.garrevan.view.action;

import android.content.Context;

import com.garrevan.base.util.Log;
import com.garrevan.view.bridge.DataProvider;
import com.garrevan.view.container.DeviceResources;
import com.garrevan.view.container.XmlContainer;
import com.garrevan.view.util.ParserUtil;

import java.lang.reflect.Field;

/**
 * 基本Action。
 */
public abstract class BaseAction {
    private static final String TAG = "BaseAction";
    /**
     * Subclasses such as AppointAction pass this to ActionUtil.performAction with each result.
     */
    protected String name;
    /**
     * Result of the last perform, read through getValue.
     */
    protected String value;

    /**
     * 执行清除动作。
     */
    public void clear() {
    }

    /**
     * 执行动作。
     *
     * @param xmlContainer XML容器
     * @param context       上下文
     * @param objects       附加参数
     * @return 是否执行成功
     */
    public abstract boolean perform(XmlContainer xmlContainer, Context context, Object... objects);

    /**
     * 获取节点名称。
     *
     * @return 节点名称
     */
    public String getName() {
        return this.name;
    }

    /**
     * 计算表达式，获取实际值。
     *
     * @param xmlContainer  XML容器
     * @param value         Express表达式
     * @param defaultValue  默认值
     * @param repeatMode    重复模式
     * @param objects       附加参数
     * @return 实际值
     */
    protected String getRealValue(XmlContainer xmlContainer, String value, String defaultValue, String repeatMode, Object... objects) {
        // Order of steps: a value starting with @ becomes localized device text, and a value with
        // both brackets is filled from the JSON data of the target named by objects[0]. The result
        // then goes through calcExpress.
        String realValue = value;
        if (null != value && value.startsWith("@")) {
            realValue = DeviceResources.getLocalizedText(xmlContainer.getDevice(), value);
        }
        // This step starts from the original value, not the localized text, and objects[0] must be
        // a String target name. If no target is found, the earlier result is kept.
        if (null != value && value.contains("[") && value.contains("]") && objects != null && objects.length > 0) {
            DataProvider target = xmlContainer.findTarget((String) objects[0]);
            if (target != null) {
                realValue = ParserUtil.replaceJsonField(target.getData(), value);
            }
        }
        // defaultValue must be a decimal integer string, or parseInt throws.
        return ParserUtil.calcExpress(xmlContainer, realValue,
                Integer.parseInt(defaultValue), repeatMode);
    }

    /**
     * 获取属性值。
     *
     * @return 当前属性值
     */
    public String getValue() {
        return this.value;
    }

    /**
     * 设置属性值。
     *
     * @param attrName  属性名称
     * @param attrValue 属性值
     */
    public void setAttribute(String attrName, String attrValue) {
        // 从本类向上逐级查找属性（孙类也能设置 BaseAction 的 name/value）
        for (Class<?> c = getClass(); c != null; c = c.getSuperclass()) {
            // The first class in the chain that declares the field wins, so a subclass field hides
            // a base field of the same name.
            try {
                Field field = c.getDeclaredField(attrName);
                field.setAccessible(true);
                // Only String-typed fields can take the value. Any other type, or any failure
                // other than a missing field, stops the search and falls through to the error log.
                field.set(this, attrValue);
                return;
            } catch (NoSuchFieldException nsf) {
                // 继续查找父类
            } catch (Exception e) {
                break;
            }
        }
        // Reached when no class declares the field or setting it failed; the attribute is then
        // ignored.
        Log.e(TAG, "Tag name=" + attrName + " value=" + attrValue);
    }

}
