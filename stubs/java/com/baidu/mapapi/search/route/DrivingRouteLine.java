package com.baidu.mapapi.search.route;

import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.search.core.RouteLine;

import java.util.List;

/**
 * Stand-in for the Baidu map SDK's DrivingRouteLine: a driving route and its steps.
 */
public class DrivingRouteLine extends RouteLine<DrivingRouteLine.DrivingStep> {

	DrivingRouteLine(List<DrivingStep> steps, int distance, int duration) {
		setSteps(steps);
		setDistance(distance);
		setDuration(duration);
	}

	/**
	 * One step of a driving route: the points it passes, its length (metres), duration (seconds)
	 * and the instruction shown for it.
	 */
	public static class DrivingStep {
		private final List<LatLng> wayPoints;
		private final int distance;
		private final int duration;
		private final String instructions;

		DrivingStep(List<LatLng> wayPoints, int distance, int duration, String instructions) {
			this.wayPoints = wayPoints;
			this.distance = distance;
			this.duration = duration;
			this.instructions = instructions;
		}

		public List<LatLng> getWayPoints() {
			return wayPoints;
		}

		public int getDistance() {
			return distance;
		}

		public int getDuration() {
			return duration;
		}

		public String getInstructions() {
			return instructions;
		}
	}
}
