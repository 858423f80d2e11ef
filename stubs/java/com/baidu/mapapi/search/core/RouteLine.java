package com.baidu.mapapi.search.core;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the Baidu map SDK's RouteLine: a planned route with its steps, its length in
 * metres and its duration in seconds.
 */
public class RouteLine<T> {
	private int distance;
	private int duration;
	private List<T> steps = new ArrayList<T>();

	public int getDistance() {
		return distance;
	}

	public int getDuration() {
		return duration;
	}

	public List<T> getAllStep() {
		return steps;
	}

	protected void setDistance(int distance) {
		this.distance = distance;
	}

	protected void setDuration(int duration) {
		this.duration = duration;
	}

	protected void setSteps(List<T> steps) {
		this.steps = steps;
	}
}
