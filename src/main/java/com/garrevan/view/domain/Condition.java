/*
 * Node of a condition tree holding a type, an expression string, BaseAction objects and nested
 * child Conditions.
 */
package com.garrevan.view.domain;

import com.garrevan.view.action.BaseAction;

import java.util.ArrayList;
import java.util.List;

public class Condition {

	private String type = "if";
	private String condition;
	private List<BaseAction> actions = null;
	private List<Condition> conditions = null;
	
	public Condition() {
		super();
	}

	/**
	 * The action list exists only after the first add, so getActions returns null until then.
	 */
	public void addAction(BaseAction action) {
		if (this.actions == null) {
			this.actions = new ArrayList<BaseAction>();
		}
		this.actions.add(action);
	}

	public List<BaseAction> getActions() {
		return this.actions;
	}

	public String getCondition() {
		return this.condition;
	}

	public List<Condition> getConditions() {
		// Never returns null: a missing list is created and kept, so children can be added to the
		// returned list directly.
		if (this.conditions == null) {
			this.conditions = new ArrayList<Condition>();
		}
		return this.conditions;
	}

	public String getType() {
		return this.type;
	}

	public void setActions(List<BaseAction> actions) {
		this.actions = actions;
	}

	public void setCondition(String condition) {
		this.condition = condition;
	}

	public void setConditions(List<Condition> conditions) {
		this.conditions = conditions;
	}

	public void setType(String type) {
		this.type = type;
	}
}
