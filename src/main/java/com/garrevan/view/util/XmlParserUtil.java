/*
 * Turns the element children of a layout XML node into action, condition, listener and
 * dvid-relation objects. readConditions and readAction call each other recursively, and
 * readCallback lifts a callback child out as its own Condition, so nested if/elseIf/else trees of
 * actions are built in one pass. Action classes are found by reflection from the element name
 * through loadClassByName. One list is passed down every call to collect timer, task, httpRequest,
 * databaseOper, weather, var and appoint actions, with nested actions added before the element
 * that encloses them.
 */
package com.garrevan.view.util;

import com.garrevan.base.util.Log;
import com.garrevan.view.action.AppointAction;
import com.garrevan.view.action.BaseAction;
import com.garrevan.view.action.DatabaseOperAction;
import com.garrevan.view.action.HttpRequestAction;
import com.garrevan.view.action.SendAction;
import com.garrevan.view.action.SendIRAction;
import com.garrevan.view.action.TaskAction;
import com.garrevan.view.action.TimerAction;
import com.garrevan.view.action.WeatherAction;
import com.garrevan.view.container.XmlContainer;
import com.garrevan.view.domain.Condition;
import com.garrevan.view.domain.DvidInfo;
import com.garrevan.view.domain.Listener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * 布局文件解析工具类.
 * 用于解析条件，响应，控件内容等.
 */

@SuppressWarnings("unchecked")
public class XmlParserUtil {

    public static final String TAG = XmlParserUtil.class.getSimpleName();

    /**
     * 根据类名，包名，selfFix寻找类
     *
     * @param packageName 包名
     * @param name 类名
     * @param selfFix 后缀
     * @return Class类对象
     */
    public static Class<?> loadClassByName(String packageName, String name, String selfFix) {
        // The first character is upper-cased and the suffix appended, so name "sendIR" with suffix
        // "Action" becomes "SendIRAction" and loads com.garrevan.view.action.SendIRAction; an
        // empty name throws StringIndexOutOfBoundsException at charAt(0).
        StringBuilder sb = new StringBuilder(name);
        sb.replace(0, 1, String.valueOf(sb.charAt(0)).toUpperCase(Locale.getDefault())).append(selfFix);
        try {
            return Class.forName(packageName + "." + sb.toString());
        } catch (ClassNotFoundException e) {
            // A missing class is logged and answered with null, which readAction treats as an
            // unknown element to skip.
            Log.e(TAG, sb.toString() + "在" + packageName + "下未找到");
        }
        return null;
    }

    /**
     * 提取单一节点下的响应. <br>
     * 在这期间，将timer、task、httpRequest、databaseOper、weather、var、appoint响应加入mainLoopActions。
     *
     * @param domNode 响应节点对象
     * @param mainLoopActions 用于存放上述响应的集合，可传入空.
     * @return BaseAction对象
     */
    private static BaseAction readAction(Node domNode, List<BaseAction> mainLoopActions) {

        // Attributes are read here but copied onto the action only at the end, after its children
        // have been parsed.
        NamedNodeMap _nodeMap = domNode.getAttributes();
        Class<?> cls = loadClassByName("com.garrevan.view.action", domNode.getNodeName(), "Action");
        BaseAction action = null;
        if (cls != null) {
            try {
                // newInstance needs an accessible no-argument constructor; the cast is also inside
                // the try, so a class that is not a BaseAction is logged like any other failure
                // and leaves action null.
                action = (BaseAction) cls.newInstance();
            } catch (Exception e) {
                Log.e(TAG, e.getMessage());
            }
        }
        if (action == null) {
            // Returning null makes readConditions drop this element without adding anything to its
            // group.
            return null;
        }
        // send and sendIR take their child actions as a condition; timer and task also take a
        // callback child as an end condition. readConditions skips callback children, so a
        // callback's actions are not read twice.
        if (domNode.getNodeName().equals("send")) {
            ((SendAction) action).setCondition(readConditions(domNode, mainLoopActions));
        } else if (domNode.getNodeName().equals("sendIR")) {
            ((SendIRAction) action).setCondition(readConditions(domNode, mainLoopActions));
        } else if (domNode.getNodeName().equals("timer")) {
            ((TimerAction) action).setCondition(readConditions(domNode, mainLoopActions));
            ((TimerAction) action).setEndCondition(readCallback(domNode, mainLoopActions));
            // A null list turns collection off; the action is still built and returned.
            if (mainLoopActions != null) {
                mainLoopActions.add(action);
            }
        } else if (domNode.getNodeName().equals("task")) {
            ((TaskAction) action).setCondition(readConditions(domNode, mainLoopActions));
            ((TaskAction) action).setEndCondition(readCallback(domNode, mainLoopActions));
            if (mainLoopActions != null) {
                mainLoopActions.add(action);
            }
        } else if (domNode.getNodeName().equals("httpRequest")) {
            ((HttpRequestAction) action).setCallbackCondition(readCallback(domNode, mainLoopActions));
            if (mainLoopActions != null) {
                mainLoopActions.add(action);
            }
        } else if (domNode.getNodeName().equals("databaseOper")) {
            ((DatabaseOperAction) action).setCallbackCondition(readCallback(domNode, mainLoopActions));
            if (mainLoopActions != null) {
                mainLoopActions.add(action);
            }
        } else if (domNode.getNodeName().equals("weather")) {
            ((WeatherAction) action).setCallback(readCallback(domNode, mainLoopActions));
            if (mainLoopActions != null) {
                mainLoopActions.add(action);
            }
        } else if (domNode.getNodeName().equals("var")) {
            // var gets no child parsing and is only registered in the collecting list.
            if (mainLoopActions != null) {
                mainLoopActions.add(action);
            }
        } else if (domNode.getNodeName().equals("appoint")) {
            ((AppointAction) action).setCondition(readCallback(domNode, mainLoopActions));
            if (mainLoopActions != null) {
                mainLoopActions.add(action);
            }
        }
        int i = 0;
        Node node = null;
        while (i < _nodeMap.getLength()) {
            node = _nodeMap.item(i);
            // Each attribute is passed as a raw name/value string pair; how it is interpreted is
            // left to the action.
            action.setAttribute(node.getNodeName(), node.getNodeValue());
            i++;
        }
        return action;
    }

    /**
     * 读取callback节点
     *
     * @param node 支持callback的结点，如：httpRequest、databaseOper
     * @param mainLoopActions 用于动态存放响应的BaseAction集合
     * @return Condition
     */
    private static Condition readCallback(Node node, List<BaseAction> mainLoopActions) {
        NodeList _nl1 = node.getChildNodes();
        Node n;
        // Only the first callback element child is read; any later ones are ignored, and null is
        // returned when there is none.
        for (int j = 0; j < _nl1.getLength(); j++) {
            n = _nl1.item(j);
            if (n.getNodeType() == Node.ELEMENT_NODE) {
                if (n.getNodeName().equals("callback")) {
                    // The returned Condition is built from the callback's children, so the
                    // callback may hold plain actions or if/elseIf/else branches.
                    return readConditions(n, mainLoopActions);
                }
            }
        }
        return null;
    }

    /**
     * 根据单一条件节点，提取其下所有响应.
     *
     * @param domNode 提取节点对象，包括if、else、elseIf
     * @param basicActionList 传给readAction用于收集响应的集合，可传入空
     * @return Condition
     */
    public static Condition readConditions(Node domNode, List<BaseAction> basicActionList) {
        NodeList _nl;
        Node n;
        Condition condition;

        // conditions holds the entries in document order; condition is the currently open group of
        // plain actions, reset whenever a branch appears.
        List<Condition> conditions = null;
        condition = null;
        NamedNodeMap _attributes = null;
        // Tracks whether the last relevant child seen was a branch (true) or a plain action
        // (false), which decides at the end whether a lone entry is returned unwrapped.
        boolean directReturnIfConditionEmpty = true;
        _nl = domNode.getChildNodes();
        for (int j = 0; j < _nl.getLength(); j++) {
            n = _nl.item(j);
            if (n.getNodeType() == Node.ELEMENT_NODE) {
                String nodeName = n.getNodeName();
                if (nodeName.equals("if")
                        || nodeName.equals("elseIf")
                        || nodeName.equals("else")) {   // 无论如何，都需要继续循环后续节点
                    _attributes = n.getAttributes();
                    // The branch's own children are read recursively; subCondition is null when
                    // the branch has no element children, so no type or condition text can be
                    // stored on it.
                    Condition subCondition = readConditions(n, basicActionList);
                    if (subCondition != null) {
                        subCondition.setType(n.getNodeName());
                    }
                    if (_attributes != null) {
                        Node conditionNode = _attributes.getNamedItem("condition");  // attributes：condition
                        if (conditionNode != null && subCondition != null) {
                            subCondition.setCondition(conditionNode.getNodeValue());
                        }
                        // Element nodes always have an attribute map, so in practice every branch
                        // resets the flag to true.
                        directReturnIfConditionEmpty = true;
                    }
                    if (conditions == null) {
                        conditions = new ArrayList<Condition>();
                    }
                    conditions.add(subCondition);
                    // Closing the open group means plain actions after this branch start a new
                    // unconditional group instead of joining the one before it.
                    condition = null;
                } else if (nodeName.equals("callback")) {
                    // callback节点由readCallback()单独读取
                    continue;
                } else {   // 响应内容
                    // if条件下存在响应内容，不能立刻返回
                    directReturnIfConditionEmpty = false;
                    // Consecutive plain actions share one group: two sends in a row become one
                    // Condition with two actions.
                    if (condition == null) {
                        condition = new Condition();
                        if (conditions == null) {
                            conditions = new ArrayList<Condition>();
                        }
                        conditions.add(condition);
                    }
                    BaseAction action = readAction(n, basicActionList);
                    if (action != null) {
                        condition.addAction(action);
                    }
                }
            }
        }

        // Example outcomes: two sends give one group and flag false, so that group is returned
        // directly; a lone if gives one entry with flag true, so it is wrapped and keeps its "if"
        // type; if then else gives two entries and is wrapped in a new Condition.
        if (conditions == null) {
            return null;
        } else if (conditions != null && conditions.size() == 0) {
            return null;
        } else if (conditions.size() == 1 && !directReturnIfConditionEmpty) {
            return conditions.get(0);
        } else if (conditions.size() > 0) {
            Condition _condition = new Condition();
            _condition.setConditions(conditions);
            return _condition;
        } else {
            return null;
        }
    }

    public static Listener readListener(Node domNod, List<BaseAction> basicActionList) {
        // Only a listener element is accepted; any other node yields null.
        if (domNod.getNodeType() != Node.ELEMENT_NODE) {
            return null;
        }
        if (!domNod.getNodeName().equals("listener")) {
            return null;
        }
        NamedNodeMap _attributes = domNod.getAttributes();
        Listener listener = new Listener();
        // With no type attribute the listener defaults to "click"; bind is optional and left unset
        // when absent.
        if (_attributes == null || _attributes.getLength() == 0) {
            listener.setType("click");
        } else {
            Node eventType = _attributes.getNamedItem("type");  // attributes：type
            listener.setType(eventType != null ? eventType.getNodeValue() : "click");
            Node bindDvid = _attributes.getNamedItem("bind");  // attributes：bind
            if (bindDvid != null) {
                listener.setBind(bindDvid.getNodeValue());
            }
        }
        // Every non-callback child of the listener is read as its condition tree, with collected
        // actions added to basicActionList.
        listener.setCondition(readConditions(domNod, basicActionList));
        return listener;
    }

    public static ArrayList<Listener> readListeners(Node domNode, List<BaseAction> basicActionList) {
        NodeList _nl;
        Node n;
        _nl = domNode.getChildNodes();
        ArrayList<Listener> _listeners = new ArrayList<Listener>();
        // Applies the same listener rules as readListener to each listener child; other children
        // are skipped.
        for (int j = 0; j < _nl.getLength(); j++) {
            n = _nl.item(j);
            if (n.getNodeType() != Node.ELEMENT_NODE) {
                continue;
            }
            if (!n.getNodeName().equals("listener")) {
                continue;
            }
            NamedNodeMap _attributes = n.getAttributes();
            Listener listener = new Listener();
            if (_attributes == null || _attributes.getLength() == 0) {
                listener.setType("click");
            } else {
                Node eventType = _attributes.getNamedItem("type");  // attributes：type
                listener.setType(eventType != null ? eventType.getNodeValue() : "click");
                Node bindDvid = _attributes.getNamedItem("bind");  // attributes：bind
                if (bindDvid != null) {
                    listener.setBind(bindDvid.getNodeValue());
                }
            }
            listener.setCondition(readConditions(n, basicActionList));
            _listeners.add(listener);
        }
        // An empty result is reported as null rather than as an empty list.
        if (_listeners.size() == 0) return null;
        return _listeners;
    }

    public static Map<String, DvidInfo> readRelation(Node domNode, XmlContainer xmlContainer, List<BaseAction> basicActionList) {
        NodeList _nl;
        Node n;
        Map<String, DvidInfo> relationMap = null;
        _nl = domNode.getChildNodes();
        // Each dvid child becomes one DvidInfo carrying all its attributes, its condition tree and
        // the given container.
        for (int j = 0; j < _nl.getLength(); j++) {
            n = _nl.item(j);
            if (n.getNodeType() != Node.ELEMENT_NODE) {
                continue;
            }
            if (!n.getNodeName().equals("dvid")) {
                continue;
            }
            NamedNodeMap _attributes = n.getAttributes();
            if (_attributes == null) {
                continue;
            }
            DvidInfo dvidInfo = new DvidInfo();
            Node node;
            for (int i = 0; i < _attributes.getLength(); i++) {
                node = _attributes.item(i);
                dvidInfo.setAttribute(node.getNodeName(), node.getNodeValue());
            }
            dvidInfo.setCondition(XmlParserUtil.readConditions(n, basicActionList));
            dvidInfo.setXmlContainer(xmlContainer);
            // The map is created lazily, so a node without dvid children yields null.
            if (relationMap == null) {
                relationMap = new HashMap<String, DvidInfo>();
            }
            // Entries are keyed by getDvid(); a repeated dvid replaces the earlier entry, though
            // the earlier entry's actions remain in basicActionList.
            relationMap.put(dvidInfo.getDvid(), dvidInfo);
        }
        return relationMap;
    }
}
