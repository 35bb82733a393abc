/*
 * Substitutes panel variables into strings and evaluates the result with a small recursive-descent
 * parser over BigDecimal, Boolean and text values. explainVariable is the shared first step:
 * $$view$$ references, then {name} references resolved by resolve; meetCondition first fills [key]
 * fields from a DataProvider. calcExpress evaluates only purely arithmetic strings and rounds the
 * number, while meetCondition evaluates any expression down to a Boolean. Errors travel as an
 * unchecked wrapper.
 */
package com.garrevan.view.util;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

import com.garrevan.base.domain.Device;
import com.garrevan.base.util.Log;
import com.garrevan.view.action.BaseAction;
import com.garrevan.view.bridge.DataProvider;
import com.garrevan.view.container.XmlContainer;
import com.garrevan.view.domain.Condition;
import com.garrevan.view.domain.DvidInfo;
import com.garrevan.view.exception.CalcException;
import com.garrevan.view.exception.ExpressionException;
import com.garrevan.view.widget.BaseView;

/**
 * 面板文件的变量与表达式语言：
 *  {1}           dvid 的当前值（DvidInfo，否则设备状态 as）
 *  {name}        组件的值、Action 的值（timer/task/appoint/http…）、var 变量
 *  {_DNAME_}     设备名称
 *  $$name$$.text 组件的文字（$$name$$ 为组件的值）
 *  [key]         数据源（DataProvider）中的字段
 * 表达式：+ - * / ( )，比较 == != > < >= <=，逻辑 && || !
 */
public class ParserUtil {

	private static final String TAG = "ParserUtil";

	/**
	 * Matches innermost braces only: "{a{b}}" matches just "{b}".
	 */
	private static final Pattern BRACE = Pattern.compile("\\{([^{}]+)\\}");
	/**
	 * Group 2 is null without a suffix, and then the view's value is used, as with .value.
	 */
	private static final Pattern DOLLAR = Pattern.compile("\\$\\$([^$]+)\\$\\$(\\.text|\\.value)?");
	private static final Pattern FIELD = Pattern.compile("\\[([^\\[\\]]+)\\]");
	/**
	 * Only digits, dots, + - * / ( ) and spaces, with at least one digit: "3*(2+1)" passes, "1 >
	 * 0" and "abc" do not.
	 */
	private static final Pattern ARITHMETIC = Pattern.compile("[0-9.+\\-*/()\\s]*[0-9][0-9.+\\-*/()\\s]*");

	/**
	 * 替换变量，不做计算；没有可替换的变量时原样返回
	 */
	public static String explainVariable(XmlContainer container, String s) {
		if (s == null || container == null) {
			return s;
		}
		String result = s;
		// $$ references go first, so any text they insert is scanned again by the brace pass
		// below.
		if (result.contains("$$")) {
			Matcher m = DOLLAR.matcher(result);
			StringBuffer sb = new StringBuffer();
			while (m.find()) {
				String v = null;
				BaseView view = container.getView(m.group(1));
				if (view != null) {
					v = ".text".equals(m.group(2)) ? view.getText() : view.getValue();
				}
				// quoteReplacement keeps $ and backslashes in values literal; unresolved
				// references stay in the text as written.
				m.appendReplacement(sb, Matcher.quoteReplacement(v == null ? m.group() : v));
			}
			m.appendTail(sb);
			result = sb.toString();
		}
		if (result.contains("{")) {
			Matcher m = BRACE.matcher(result);
			StringBuffer sb = new StringBuffer();
			while (m.find()) {
				// E.g. "{1} °C" with dvid 1 at 25 becomes "25 °C".
				String v = resolve(container, m.group(1).trim());
				m.appendReplacement(sb, Matcher.quoteReplacement(v == null ? m.group() : v));
			}
			m.appendTail(sb);
			result = sb.toString();
		}
		return result;
	}

	/**
	 * 告警/通知条件的变量替换；容器可为空（config.xml 中的 notify），此时原样返回
	 */
	public static String explainVariable2(XmlContainer container, String condition) {
		return explainVariable(container, condition);
	}

	/**
	 * Lookup order: _DNAME_; for names ViewUtil.isDigit accepts, only the dvid value, then the
	 * status "as" entry; otherwise the view value, the action value, then the device var. A null
	 * result leaves the reference unreplaced.
	 */
	private static String resolve(XmlContainer container, String name) {
		Device device = container.getDevice();
		if ("_DNAME_".equals(name)) {
			return device == null ? null : device.getName();
		}
		if (ViewUtil.isDigit(name)) {
			DvidInfo info = ViewUtil.getDvid(container, name);
			if (info != null && info.getValue() != null) {
				return info.getValue();
			}
			if (device != null && device.getStatus() != null) {
				JSONObject as = device.getStatus().optJSONObject("as");
				if (as != null && as.has(name)) {
					return as.optString(name);
				}
			}
			return null;
		}
		BaseView view = container.getView(name);
		if (view != null && view.getValue() != null) {
			return view.getValue();
		}
		BaseAction action = container.findAction(name);
		if (action != null && action.getValue() != null) {
			return action.getValue();
		}
		if (device != null) {
			return ViewGlobal.instance().getVar(name, device.getId(), !container.isChild());
		}
		return null;
	}

	/**
	 * 替换变量后计算四则运算，按 decimal 位小数和 round（down、up、round；null 为显示用，不取整）取整；
	 * 非数字表达式返回替换后的文字，计算失败返回 null
	 */
	public static String calcExpress(XmlContainer container, String express, int decimal, String round) {
		if (express == null || express.length() == 0) {
			return express;
		}
		String s = explainVariable(container, express);
		// Text and comparisons fail this check and come back as the substituted string.
		if (!ARITHMETIC.matcher(s).matches()) {
			return s;
		}
		try {
			Object v = new Expression(s).parse();
			if (!(v instanceof BigDecimal)) {
				return s;
			}
			if (round == null) {
				// 显示用（文字、标题）：不取整，原样输出计算结果
				BigDecimal plain = ((BigDecimal) v).stripTrailingZeros();
				// stripTrailingZeros can leave a negative scale, e.g. 100 becomes 1E+2;
				// setScale(0) turns it back into "100".
				return plain.scale() < 0 ? plain.setScale(0).toPlainString() : plain.toPlainString();
			}
			// Any round value other than "up" or "round", "down" included, truncates.
			RoundingMode mode = RoundingMode.DOWN;
			if ("up".equals(round)) {
				mode = RoundingMode.UP;
			} else if ("round".equals(round)) {
				mode = RoundingMode.HALF_UP;
			}
			// A negative decimal counts as 0; e.g. "10/3" with 1 decimal gives 3.3 for down and
			// round and 3.4 for up.
			return ((BigDecimal) v).setScale(Math.max(decimal, 0), mode).toPlainString();
		} catch (CloudWindowExceptionWrapper e) {
			Log.e(TAG, "表达式计算失败：" + express + " -> " + s);
			return null;
		}
	}

	/**
	 * 判断条件是否满足；无条件时为真，出错时为假
	 */
	public static boolean meetCondition(XmlContainer container, Condition condition, Object... params) {
		if (condition == null || condition.getCondition() == null || condition.getCondition().trim().length() == 0) {
			return true;
		}
		String s = condition.getCondition();
		try {
			// [key] fields are filled only when the first extra argument is a String naming a
			// DataProvider target, and they go in before variables.
			if (container != null && params != null && params.length > 0 && params[0] instanceof String
					&& s.contains("[")) {
				DataProvider target = container.findTarget((String) params[0]);
				if (target != null) {
					s = replaceJsonField(target.getData(), s);
				}
			}
			s = explainVariable(container, s);
			// E.g. "{1} > 20" with dvid 1 at 25 becomes "25 > 20", which is true.
			return truth(new Expression(s).parse());
		} catch (Exception e) {
			Log.e(TAG, "条件判断失败：" + condition.getCondition() + " -> " + s);
			return false;
		}
	}

	/**
	 * [key] 替换为数据中的字段值
	 */
	public static String replaceJsonField(JSONObject data, String value) {
		if (data == null || value == null) {
			return value;
		}
		Matcher m = FIELD.matcher(value);
		StringBuffer sb = new StringBuffer();
		while (m.find()) {
			// Missing keys keep their [key] text; other values go in through String.valueOf, e.g.
			// 5 becomes "5".
			Object v = data.opt(m.group(1));
			m.appendReplacement(sb, Matcher.quoteReplacement(v == null ? m.group() : String.valueOf(v)));
		}
		m.appendTail(sb);
		return sb.toString();
	}

	/**
	 * Booleans stand as they are, numbers are true unless zero (0.00 counts as zero), and text is
	 * true only when it is exactly "true".
	 */
	private static boolean truth(Object v) {
		if (v instanceof Boolean) {
			return (Boolean) v;
		}
		if (v instanceof BigDecimal) {
			return ((BigDecimal) v).signum() != 0;
		}
		return "true".equals(v);
	}

	/** 计算异常（CalcException / ExpressionException）的非受检包装 */
	private static class CloudWindowExceptionWrapper extends RuntimeException {
		CloudWindowExceptionWrapper(Exception cause) {
			super(cause);
		}
	}

	/**
	 * 递归下降求值：|| < && < 比较 < + - < * / < 一元 ! - < 括号、数字、文字
	 */
	private static class Expression {
		/**
		 * Tokens are built once in the constructor, and pos is the parser's cursor into them.
		 */
		private final List<String> tokens = new ArrayList<String>();
		private final String express;
		private int pos = 0;

		Expression(String express) {
			this.express = express;
			int i = 0;
			int n = express.length();
			// Two-character operators are tested before single characters so >= is not split;
			// quoted text runs to the next matching quote with no escapes; anything else is a bare
			// word ending at whitespace or an operator character.
			while (i < n) {
				char c = express.charAt(i);
				if (Character.isWhitespace(c)) {
					i++;
				} else if (i + 1 < n && ("&&".equals(express.substring(i, i + 2)) || "||".equals(express.substring(i, i + 2))
						|| "==".equals(express.substring(i, i + 2)) || "!=".equals(express.substring(i, i + 2))
						|| ">=".equals(express.substring(i, i + 2)) || "<=".equals(express.substring(i, i + 2)))) {
					tokens.add(express.substring(i, i + 2));
					i += 2;
				} else if ("+-*/()<>!".indexOf(c) >= 0) {
					tokens.add(String.valueOf(c));
					i++;
				} else if (c == '\'' || c == '"') {
					int end = express.indexOf(c, i + 1);
					if (end < 0) {
						throw error(null);
					}
					tokens.add(express.substring(i, end + 1));
					i = end + 1;
				} else {
					int start = i;
					while (i < n && !Character.isWhitespace(express.charAt(i)) && "+-*/()<>!&|='\"".indexOf(express.charAt(i)) < 0) {
						i++;
					}
					// A lone =, & or | cannot start any token, so "a = b" fails here.
					if (start == i) {
						throw error(null);
					}
					tokens.add(express.substring(start, i));
				}
			}
		}

		private CloudWindowExceptionWrapper error(Exception e) {
			return new CloudWindowExceptionWrapper(e != null ? e : new ExpressionException());
		}

		private String peek() {
			return pos < tokens.size() ? tokens.get(pos) : null;
		}

		Object parse() {
			if (tokens.isEmpty()) {
				throw error(null);
			}
			Object v = or();
			if (pos != tokens.size()) {
				throw error(null);
			}
			return v;
		}

		private Object or() {
			Object v = and();
			while ("||".equals(peek())) {
				pos++;
				// The right side is always evaluated before truth is applied, so an error there
				// fails the whole expression even when the left side is true.
				Object r = and();
				v = truth(v) || truth(r);
			}
			return v;
		}

		private Object and() {
			Object v = compare();
			while ("&&".equals(peek())) {
				pos++;
				Object r = compare();
				v = truth(v) && truth(r);
			}
			return v;
		}

		private Object compare() {
			Object v = additive();
			String op = peek();
			while ("==".equals(op) || "!=".equals(op) || ">".equals(op) || "<".equals(op) || ">=".equals(op)
					|| "<=".equals(op)) {
				pos++;
				Object r = additive();
				int c;
				// Two numbers compare by value, so 2.0 == 2 holds; otherwise == and != compare
				// string forms and the other operators order them as text, e.g. 'b' > 'a'.
				if (v instanceof BigDecimal && r instanceof BigDecimal) {
					c = ((BigDecimal) v).compareTo((BigDecimal) r);
				} else if ("==".equals(op) || "!=".equals(op)) {
					c = String.valueOf(v).equals(String.valueOf(r)) ? 0 : 1;
				} else {
					c = String.valueOf(v).compareTo(String.valueOf(r));
				}
				if ("==".equals(op)) v = c == 0;
				else if ("!=".equals(op)) v = c != 0;
				else if (">".equals(op)) v = c > 0;
				else if ("<".equals(op)) v = c < 0;
				else if (">=".equals(op)) v = c >= 0;
				else v = c <= 0;
				// Chains fold left: in 1 < 2 < 3 the Boolean true is compared with 3 as text.
				op = peek();
			}
			return v;
		}

		private Object additive() {
			Object v = multiplicative();
			String op = peek();
			while ("+".equals(op) || "-".equals(op)) {
				pos++;
				// Both operands must be numbers; text or a Boolean throws a wrapped CalcException.
				BigDecimal r = number(multiplicative());
				v = "+".equals(op) ? number(v).add(r) : number(v).subtract(r);
				op = peek();
			}
			return v;
		}

		private Object multiplicative() {
			Object v = unary();
			String op = peek();
			while ("*".equals(op) || "/".equals(op)) {
				pos++;
				BigDecimal r = number(unary());
				if ("*".equals(op)) {
					v = number(v).multiply(r);
				} else {
					if (r.signum() == 0) {
						throw error(new CalcException(express));
					}
					// Division keeps ten places, rounded half up, then drops trailing zeros: 1/3
					// gives 0.3333333333 and 6/3 gives 2.
					v = number(v).divide(r, 10, RoundingMode.HALF_UP).stripTrailingZeros();
				}
				op = peek();
			}
			return v;
		}

		private Object unary() {
			String t = peek();
			if ("!".equals(t)) {
				pos++;
				return !truth(unary());
			}
			if ("-".equals(t)) {
				pos++;
				return number(unary()).negate();
			}
			if ("+".equals(t)) {
				pos++;
				return number(unary());
			}
			return primary();
		}

		private Object primary() {
			String t = peek();
			if (t == null) {
				throw error(null);
			}
			pos++;
			if ("(".equals(t)) {
				Object v = or();
				if (!")".equals(peek())) {
					throw error(null);
				}
				pos++;
				return v;
			}
			// An operator where a value is expected, as in "1 + * 2", fails the parse.
			if (t.length() == 1 && "+-*/()<>!".indexOf(t.charAt(0)) >= 0 || "&&".equals(t) || "||".equals(t)
					|| "==".equals(t) || "!=".equals(t) || ">=".equals(t) || "<=".equals(t)) {
				throw error(null);
			}
			// Quoted tokens lose their quotes, true and false become Booleans, numeric text
			// becomes BigDecimal and any other word stays text.
			if (t.startsWith("'") || t.startsWith("\"")) {
				return t.substring(1, t.length() - 1);
			}
			if ("true".equals(t) || "false".equals(t)) {
				return Boolean.valueOf(t);
			}
			try {
				return new BigDecimal(t);
			} catch (NumberFormatException e) {
				return t;
			}
		}

		private BigDecimal number(Object v) {
			if (v instanceof BigDecimal) {
				return (BigDecimal) v;
			}
			throw error(new CalcException(express));
		}
	}
}
