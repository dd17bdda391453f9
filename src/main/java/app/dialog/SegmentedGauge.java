/*
 * Draws a horizontal progress bar split into equal segments that are completed in order, each
 * Segment keeping its own value and max. currentIndex selects the segment being filled; next()
 * completes it and moves on, and paint or setValue wrap the index back to 0 once it runs past the
 * array. paint converts completed segments plus the current fraction into filledWidth, then fills
 * that width with either inactiveColor or a gradient from segmentColors. Changes set dirty so the
 * owning form repaints.
 */
package app.dialog;

import javax.microedition.lcdui.Graphics;

public final class SegmentedGauge extends Item {
	private int segmentHeight ;
	private Segment segments []; //array of slider segments
	private int currentIndex; //current segment
	private int filledWidth;
	private int segmentColors [];
	public boolean showBorder;

	public static final  int [] colors = {0xFF0000,0xFFFF00,0x00FF00};

	public  SegmentedGauge( int max ) {
		this( new Segment [] {
				new Segment(max)
		});
	}
	private  SegmentedGauge( Segment [] s ) {
		segmentHeight  = 8;
		showBorder = true;
		selectable = false;
		segments = s;
		currentIndex = 0;
		initSegments();
	}
	public  SegmentedGauge() { this(100); }
	private void initSegments() {
		for(int i = 0; i < segments.length ; i++ ) 
			if(segments[i] == null) 
				segments[i] = new Segment(100);
	}
	public final void setSegmentCount( int count ) {
		currentIndex = 0;
		// Resets progress to the first segment and recreates every segment with a max of 100.
		segments = new Segment[count];
		filledWidth = 0;
		initSegments();
	}
	protected final int measureHeight( int h ) {
		return segmentHeight;
	}
	protected final void paint(Graphics g) {
		if(showBorder) {
			g.setColor( inactiveColor );
			g.drawRect( 0 , 0 , width-1 , height-1 );
		}
		// draw filled part
		final int w = width-3;
		// next() can push the index past the last segment, so it wraps to 0 here before indexing.
		if(currentIndex >= segments.length) currentIndex = 0;
		int segmentWidth = w / segments.length;
		final Segment s = segments[ currentIndex ];
		// With width 103, w is 100; four segments give 25 each, so segment 2 at value 30 of 60
		// adds 12 to the 50 already done, giving 62.
		filledWidth = s.value * segmentWidth / s.max;
		filledWidth += currentIndex * segmentWidth;

		int startX = 1;
		if(segmentColors != null && segmentColors.length > 1 ) {
			// Splits the full width into one gradient band per adjacent colour pair, while the
			// clip shows only the filled part.
			final int stepWidth = width / (segmentColors.length-1);
			g.setClip(startX,1,filledWidth+1,height-2);
			for( int i = 0; i < segmentColors.length-1 ; i++ ) {
				int color = segmentColors[i];
				final int c2 = segmentColors[i+1];
				Form2.drawSegment(false,g, i * width / (segmentColors.length-1) + 1,1,stepWidth+1 ,height-2,c2,color );
			}
		}
		else {
			g.setColor( inactiveColor );
			g.fillRect( startX, 1, filledWidth+1, height-2 );
		}
	}
	public final void setSegmentColors( int [] colors ) {
		segmentColors = colors;
	}
	public final void setValue(int value) {
		if(segments.length <= currentIndex) currentIndex = 0;
		final Segment s = segments[currentIndex];
		if(segments[currentIndex].value == value ) return;
		// Values above max are clamped; values below zero are stored as given.
		if(value > s.max) value = s.max;
		dirty = true;
		if(form!=null) form.needsRepaint = true;
		s.value = value;
		notifyListeners( (short) 1 );
		notifyChanged();
	}
	public final void setMax(int max) {
		if(segments.length <= currentIndex) currentIndex = 0;
		Segment s = segments[ currentIndex ];
		if( s.max == max ) return;
		dirty = true;
		s.max = max;
	}
	public final void next() {
		Segment s = segments[ currentIndex ];
		// Completes the current segment before advancing, so the fill keeps earlier segments full.
		if(s.value != s.max ) s.value = s.max;
		currentIndex ++;
		dirty = true;
	}
}
