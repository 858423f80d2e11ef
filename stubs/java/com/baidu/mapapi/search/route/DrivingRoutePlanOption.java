package com.baidu.mapapi.search.route;

/**
 * Stand-in for the Baidu map SDK's DrivingRoutePlanOption: start, end and policy of a driving
 * route request.
 */
public class DrivingRoutePlanOption {

	public enum DrivingPolicy {
		/** Avoid tolls and highways. */
		ECAR_FEE_FIRST,
		/** Shortest time. */
		ECAR_TIME_FIRST,
		/** Shortest distance. */
		ECAR_DIS_FIRST
	}

	PlanNode from;
	PlanNode to;
	DrivingPolicy policy = DrivingPolicy.ECAR_TIME_FIRST;

	public DrivingRoutePlanOption from(PlanNode from) {
		this.from = from;
		return this;
	}

	public DrivingRoutePlanOption to(PlanNode to) {
		this.to = to;
		return this;
	}

	public DrivingRoutePlanOption policy(DrivingPolicy policy) {
		this.policy = policy;
		return this;
	}
}
