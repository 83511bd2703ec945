/*
 * Measures a grid whose column count is the number of styled-size cells that fit the width, with
 * the styled spacing between cells. Cell size and spacing come from the CustomGridView styleable,
 * defaulting to 128 and 3. Each measure pass recomputes columns, column width, padding and
 * numRows, and then hands off to GridView. The overridden setters keep columnWidth and numColumns
 * in step with the base view.
 */
package org.alretor.android.yandexphotos;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.util.FloatMath;
import android.widget.GridView;

public class CustomGridView extends GridView {
	protected int spacing;
	protected int columnWidth;
	protected int cellSize;

	protected int numRows;
	protected int numColumns;
	
	public CustomGridView(Context context, AttributeSet attrs) {
		super(context, attrs);		
		TypedArray styled = context.obtainStyledAttributes(attrs, R.styleable.CustomGridView);
		cellSize = (int)styled.getDimension(0, 128);
		spacing = (int)styled.getDimension(1, 3);
		styled.recycle();
		// Column widths are computed here, so the base view must not stretch them.
		setStretchMode(GridView.NO_STRETCH);
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int spaceWidth = MeasureSpec.getSize(widthMeasureSpec);
		int spaceHeight = MeasureSpec.getSize(heightMeasureSpec);
		
		int cellSize = this.cellSize;

		// At least one column, even when the width is narrower than one cell.
		int numColumns = Math.max(1, (int)FloatMath.floor((float)(spaceWidth + spacing) / (cellSize + spacing)));
		// For example, at width 480 with cell 128 and spacing 3: floor(483/131) gives 3 columns,
		// 390 pixels used, diff 90 and edge 45. Since 45 > 3, the cells widen to (480-9)/3 = 157,
		// the used width becomes 477 and the edge becomes 1.
		int roundedWidth = numColumns * cellSize + (numColumns - 1) * spacing;
		int diff = spaceWidth - roundedWidth;
		// We'll extend spacing around the grid by 1/2 the spare space.
		int edgeSpacing = diff >> 1;

		// If the edge space is more than the spacing, widen the columns instead.
		if (edgeSpacing > spacing) {
			// Work out how big each column needs to be to fill the space.
			cellSize = (spaceWidth - spacing * numColumns) / numColumns;
			// Now recalculate the rounded width again.
			roundedWidth = numColumns * cellSize + (numColumns - 1) * spacing;
			// And the diff.
			diff = spaceWidth - roundedWidth;
			// This is now our edge spacing.
			edgeSpacing = diff >> 1;
		}

		// The row count is rounded up, so a partly visible row still counts.
		numRows = (int)FloatMath.ceil((float)(spaceHeight + spacing) / (cellSize + spacing));
		
		setNumColumns(numColumns);
		setColumnWidth(cellSize);
		setHorizontalSpacing(spacing);
		setVerticalSpacing(spacing);				
		setPadding(edgeSpacing, spacing, edgeSpacing, spacing);
		
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}
	
	@Override
	public void setColumnWidth(int columnWidth) {
		super.setColumnWidth(columnWidth);
		this.columnWidth = columnWidth;
	}
	
	@Override
	public void setNumColumns(int numColumns) {
		super.setNumColumns(numColumns);
		this.numColumns = numColumns;		
	}
}
