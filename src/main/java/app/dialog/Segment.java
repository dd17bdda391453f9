package app.dialog;

/** One part of a SegmentedGauge: its value out of max. */
final class Segment {
	int max;
	int value;

	Segment(int max) {
		this.max = max;
	}
}
