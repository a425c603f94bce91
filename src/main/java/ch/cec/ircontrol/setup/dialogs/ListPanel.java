/*
 * Shows a titled, scrollable list of items from a SelectableArrayAdapter that creates only the row
 * views inside the visible window and positions them by hand. attachTo builds the view tree of
 * header, body, scroll view and row container. setAdapter registers an observer that rebuilds the
 * rows whenever the data changes, and a one-shot layout listener calls initRows once the viewport
 * has a measured height. Scrolling adds and drops row views and queues their positions in
 * pendingRows, which the row container's onLayout reads to place just those rows. In sort mode,
 * rows get drag handles, and the drag listener moves a row by reordering the adapter, scrolling
 * automatically near the viewport edges.
 */
package ch.cec.ircontrol.setup.dialogs;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.content.ClipData;
import android.database.DataSetObserver;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.util.TypedValue;
import android.view.DragEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.DragShadowBuilder;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.ScrollView;
import android.widget.TextView;

import ch.cec.ircontrol.R;
import ch.cec.ircontrol.controls.IconView;
import ch.cec.ircontrol.log.LogCategory;
import ch.cec.ircontrol.setup.controls.SelectableArrayAdapter;
import ch.cec.ircontrol.widget.DisplayScaler;

import java.util.ArrayList;

/**
 * The item list panel
 * 
 */
public abstract class ListPanel
{

    /**
     * Set from the withheader argument of attachTo; decides whether the title, the buttons and the
     * body's top margin exist.
     */
    private boolean headerVisible;
    private RelativeLayout header;
    private RelativeLayout body;
    private IconView editButton;
    private IconView deleteButton;
    private IconView addButton;
    private IconView saveButton;
    private IconView sortButton;
    private String title;
    private SelectableArrayAdapter adapter;
    private ScrollView scrollView;
    private RelativeLayout rowContainer;
    /**
     * Pixel height of one row slot, read from the layout params of the first view the adapter
     * creates; every row top is rowHeight times its adapter position.
     */
    private int rowHeight;
    /**
     * Window of created rows: firstRow is inclusive and lastRow exclusive, both adapter positions.
     */
    private int firstRow;
    private int lastRow;
    /**
     * Measured height of the scroll view, zero until the first global layout; initRows does
     * nothing while it is zero.
     */
    private int viewportHeight;
    private RelativeLayout bottomSpacer;
    /**
     * Indexed by adapter position and sized to the adapter count; entries outside the visible
     * window are null.
     */
    private View[] rowViews = new View[] {};
    /**
     * Positions whose views need placing on the next container layout; while it is empty and no
     * drag runs, onLayout lays out every row instead.
     */
    private ArrayList<Integer> pendingRows = new ArrayList<Integer>();
    /**
     * Adapter position of the highlighted row, or -1 for none.
     */
    private int selectedRow = -1;
    /**
     * Edit mode: rows get drag handles instead of click listeners, and drag events are accepted.
     */
    private boolean sortMode = false;
    private View draggedView;
    /**
     * Vertical pointer distance in pixels from the centre of the dragged row's home slot; positive
     * means dragged downward.
     */
    private int dragOffset;
    private int dragRow;
    /**
     * How many neighbouring rows onLayout has currently moved one slot toward the drag start, so
     * later layouts only touch rows whose state changed.
     */
    private int shiftedRows;
    /**
     * Container y of the dragged row's centre when the drag began, the reference for dragOffset.
     */
    private int dragCenterY;
    private int scrollStartY;
    private boolean scrollingDown;
    /**
     * Non-null only while an automatic scroll toward the top or bottom runs during a drag.
     */
    private Animator scrollAnimator;

    /**
     * Selects a tapped row by swapping its view for a new one with the selected background at the
     * same slot.
     */
    private OnClickListener rowClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View view)
        {
            // Taps are ignored in sort mode, where rows are dragged rather than selected.
            if (sortMode)
            {
                return;
            }

            // Position of the tapped view in the window, found by identity in rowViews.
            int oldSelection = indexOfView(view);
            // Replaces the previous selection's view with an unselected one before the new index
            // is stored, since resetSelection reads selectedRow.
            resetSelection();
            selectedRow = oldSelection;
            onSelectionChanged(adapter.getItem(selectedRow));
            pendingRows.add(new Integer(oldSelection));
            pendingRows.add(new Integer(selectedRow));
            // A new view is created rather than restyling the tapped one; it is registered in
            // rowViews and queued in pendingRows, then the old view is removed and the container
            // re-laid out.
            View container = adapter.createView(selectedRow, rowContainer);
            // Slots are rowHeight + 2 tall, so each row overlaps the next by two pixels.
            RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, rowHeight + 2);
            rlp.setMargins(0, rowHeight * selectedRow, 0, 0);
            container.setBackgroundResource(R.drawable.listselected);
            container.setOnClickListener(rowClickListener);
            container.setScrollContainer(false);
            rowContainer.addView(container, rlp);
            rowViews[selectedRow] = container;
            rowContainer.removeViewInLayout(view);
            remeasureContainer();
        }
    };

    /**
     * Starts a system drag when a row's drag handle is pressed; the handle's parent is the row
     * view.
     */
    private OnTouchListener dragHandleListener = new OnTouchListener()
    {
        @Override
        public boolean onTouch(View handle, MotionEvent event)
        {
            if (event.getAction() == MotionEvent.ACTION_DOWN)
            {
                draggedView = (View) handle.getParent();
                // indexOfView returns -1 for a view outside the window, and then no drag is
                // started.
                dragRow = indexOfView(draggedView);
                if (dragRow >= 0)
                {
                    // The clip data carries no content; the row view itself travels as local state
                    // for the drag listener.
                    ClipData data = ClipData.newPlainText("", "");
                    // The shadow draws nothing, so the only visible feedback is the real row view,
                    // which the container's onLayout moves with the pointer.
                    DragShadowBuilder builder = new View.DragShadowBuilder(draggedView)
                    {
                        @Override
                        public void onDrawShadow(Canvas canvas)
                        {

                        }
                    };

                    draggedView.startDrag(data, builder, draggedView, 0);
                }

                // Consuming ACTION_DOWN keeps the handle's touch from reaching the row; every
                // other action returns false.
                return true;
            }

            return false;
        }
    };

    /**
     * Create a list panel
     * 
     * @param title
     */
    public ListPanel(String title)
    {
        this.title = title;
    }

    /**
     * Attach to parent with layout
     * 
     * @param parent
     * @param width
     * @param height
     * @param withheader
     */
    public void attachTo(ViewGroup parent, int width, int height, boolean withheader)
    {
        // Uses default x and y offsets of 13 scaled pixels.
        attachTo(parent, DisplayScaler.scaleValue(13), DisplayScaler.scaleValue(13), width,
                height, withheader);
    }

    /**
     * Attaches with the default offsets and with the header shown.
     */
    public void attachTo(ViewGroup parent, int width, int height)
    {
        attachTo(parent, width, height, true);
    }

    /**
     * Attach to parent with layout
     * 
     * @param parent
     * @param x
     * @param y
     * @param width
     * @param height
     * @param withheader
     */
    public void attachTo(ViewGroup parent, int x, int y, int width, int height, boolean withheader)
    {
        // Builds the tree parent → header → (title and buttons) + body → scrollView →
        // rowContainer; the header is the outer frame whose margins and size come from the
        // arguments.
        this.headerVisible = withheader;
        header = new RelativeLayout(parent.getContext());
        RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(width, height);

        // Right and bottom margins are fixed at 13 scaled pixels whatever x and y are.
        rlp.setMargins(x, y, DisplayScaler.scaleValue(13), DisplayScaler.scaleValue(13));
        header.setLayoutParams(rlp);
        parent.addView(header);
        header.setBackgroundColor(Color.parseColor("#7090f0"));
        header.setScrollContainer(false);

        // Without a header the button fields stay null, and their getters return null.
        if (headerVisible)
        {
            TextView headerText = new TextView(header.getContext());
            headerText.setText(title);
            headerText.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                    DisplayScaler.toScaledFloat(20));
            headerText.setTextColor(Color.WHITE);

            RelativeLayout.LayoutParams rlp1 = new RelativeLayout.LayoutParams(
                    LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            rlp1.setMargins(DisplayScaler.scaleValue(10), DisplayScaler.scaleValue(10), 0, 0);
            headerText.setLayoutParams(rlp1);

            header.addView(headerText);

            editButton = new IconView(header.getContext());
            editButton.setBackgroundResource(R.drawable.pencil);

            RelativeLayout.LayoutParams rlp2 = new RelativeLayout.LayoutParams(
                    DisplayScaler.scaleValue(40), DisplayScaler.scaleValue(40));
            // Buttons are aligned to the right edge in 50-pixel steps (scaled): edit at 3, delete
            // at 53, add at 103, save at 153 and sort at 203 from the right.
            rlp2.setMargins(0, DisplayScaler.scaleValue(3), DisplayScaler.scaleValue(3), 0);
            rlp2.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            editButton.setLayoutParams(rlp2);
            // Edit, delete and save start disabled; add and sort start enabled.
            editButton.setEnabled(false);
            header.addView(editButton);

            deleteButton = new IconView(header.getContext());
            deleteButton.setBackgroundResource(R.drawable.delete);

            RelativeLayout.LayoutParams rlp3 = new RelativeLayout.LayoutParams(
                    DisplayScaler.scaleValue(40), DisplayScaler.scaleValue(40));
            rlp3.setMargins(0, DisplayScaler.scaleValue(3), DisplayScaler.scaleValue(53), 0);
            rlp3.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            deleteButton.setLayoutParams(rlp3);
            deleteButton.setEnabled(false);
            header.addView(deleteButton);

            addButton = new IconView(header.getContext());
            addButton.setBackgroundResource(R.drawable.add);

            RelativeLayout.LayoutParams rlp4 = new RelativeLayout.LayoutParams(
                    DisplayScaler.scaleValue(40), DisplayScaler.scaleValue(40));
            rlp4.setMargins(0, DisplayScaler.scaleValue(3), DisplayScaler.scaleValue(103), 0);
            rlp4.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            addButton.setLayoutParams(rlp4);
            header.addView(addButton);

            saveButton = new IconView(header.getContext());
            saveButton.setBackgroundResource(R.drawable.save);

            RelativeLayout.LayoutParams rlp5 = new RelativeLayout.LayoutParams(
                    DisplayScaler.scaleValue(40), DisplayScaler.scaleValue(40));
            rlp5.setMargins(0, DisplayScaler.scaleValue(3), DisplayScaler.scaleValue(153), 0);
            rlp5.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            saveButton.setLayoutParams(rlp5);
            saveButton.setEnabled(false);
            header.addView(saveButton);

            sortButton = new IconView(header.getContext());
            sortButton.setImageResource(R.drawable.docsort);
            sortButton.setScaleType(ScaleType.FIT_CENTER);
            sortButton.setPadding(0, 0, 0, 0);

            RelativeLayout.LayoutParams rlp6 = new RelativeLayout.LayoutParams(
                    DisplayScaler.scaleValue(40), DisplayScaler.scaleValue(40));
            rlp6.setMargins(0, DisplayScaler.scaleValue(3), DisplayScaler.scaleValue(203), 0);
            rlp6.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            sortButton.setLayoutParams(rlp6);
            header.addView(sortButton);
        }

        body = new RelativeLayout(header.getContext());
        body.setBackgroundColor(Color.parseColor("#808080"));

        RelativeLayout.LayoutParams rlp2 = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);

        if (headerVisible)
        {
            // The body starts 46 scaled pixels down so it sits below the 40-pixel buttons and
            // their 3-pixel top margin.
            rlp2.setMargins(0, DisplayScaler.scaleValue(46), 0, 0);
        }

        body.setLayoutParams(rlp2);
        header.addView(body);

        // Scroll view that keeps the row window in step with the scroll position.
        scrollView = new ScrollView(header.getContext())
        {
            @Override
            protected void onScrollChanged(int l, int t, int oldl, int oldt)
            {
                super.onScrollChanged(l, t, oldl, oldt);
                try
                {
                    // Derives the new window from the top offset t. Example: t = 130, rowHeight
                    // 60, viewport 500 gives newFirst 2 and newLast 630 / 60 + 1 = 11, capped at
                    // the adapter count.
                    int newFirst = t / rowHeight;

                    int newLast = (viewportHeight + t) / rowHeight + 1;

                    if (newLast > adapter.getCount())
                    {
                        newLast = adapter.getCount();
                    }

                    // Scrolling down drops the rows above the new first row; scrolling up creates
                    // the rows that came back into view. firstRow is updated only after, because
                    // both helpers loop between the old and the new value.
                    if (newFirst > firstRow)
                    {
                        recycleRowsAbove(newFirst);
                        firstRow = newFirst;
                    }
                    else if (newFirst < firstRow)
                    {
                        fillRowsAbove(newFirst);
                        firstRow = newFirst;
                    }

                    // The bottom edge is handled the same way: create rows up to newLast, or drop
                    // those from newLast to the old lastRow.
                    if (newLast > lastRow)
                    {
                        fillRowsBelow(newLast);
                        lastRow = newLast;
                    }

                    if (newLast < lastRow)
                    {
                        removeRowsFrom(newLast);
                        lastRow = newLast;
                    }

                    // While an automatic drag scroll runs, the fill helpers skip remeasuring; the
                    // pending list is cleared so onLayout places only the dragged row and its
                    // shifted neighbours, and one remeasure is done here.
                    if (scrollAnimator != null)
                    {
                        pendingRows.clear();
                        remeasureContainer();
                    }

                    onScrolled(t);
                }
                catch (Exception e)
                {
                    // Any exception during the window update, such as one thrown by a division
                    // while rowHeight is still zero, is logged instead of reaching the scroll
                    // view.
                    ch.cec.ircontrol.log.Log
                            .logErrorWithCause("Error while scrolling table", LogCategory.WIDGET,
                                    e);
                }
            }
        };

        scrollView.setBackgroundColor(Color.parseColor("#e0e0e0"));
        RelativeLayout.LayoutParams rlp3 = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        rlp3.setMargins(2, 2, 2, 2);
        scrollView.setLayoutParams(rlp3);
        body.addView(scrollView);
        // The scrollbar stays visible rather than fading.
        scrollView.setScrollbarFadingEnabled(false);
        scrollView.setScrollContainer(false);
        // Runs once: the listener removes itself, then records the measured viewport height and
        // builds the first window of rows.
        scrollView.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener()
                {
                    @Override
                    public void onGlobalLayout()
                    {
                        scrollView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                        viewportHeight = scrollView.getMeasuredHeight();
                        initRows();
                    }
                });

        // Row container whose layout is done by hand: children are added without the normal add
        // path, and onLayout sets exact bounds for each row.
        rowContainer = new RelativeLayout(scrollView.getContext())
        {
            @Override
            public void addView(View child, ViewGroup.LayoutParams params)
            {
                // Every two-argument add is routed through addViewInLayout and appended at the end
                // (index -1), so adding a row does not go through the normal add path;
                // remeasureContainer then drives measure and layout.
                this.addViewInLayout(child, -1, params, false);
            }

            @Override
            public void onLayout(boolean changed, int l, int t, int r, int b)
            {
                // Holds the same lock as the data-set observer, so a rebuild and a layout pass
                // cannot interleave on rowViews and pendingRows.
                synchronized (rowContainer)
                {
                    // A full pass happens only when the bounds changed, nothing is pending and no
                    // drag runs; otherwise only the queued rows and the dragged row are placed.
                    if (changed && pendingRows.size() == 0 && draggedView == null)
                    {
                        // The container is sized to hold every row, not just the window, so the
                        // scroll view can scroll over the whole list.
                        rowContainer.layout(0, 0, scrollView.getMeasuredWidth(), adapter.getCount()
                                * rowHeight + 2);

                        for (int i = 0; i < rowViews.length; i++)
                        {
                            View row = rowViews[i];
                            if (row != null)
                            {
                                row.layout(0, rowHeight * i, scrollView.getMeasuredWidth(),
                                        (i + 1) * rowHeight + 2);
                                layoutChildren(row, scrollView.getMeasuredWidth(), rowHeight);
                            }
                        }
                    }
                    else
                    {
                        // Positions can outnumber the rows after the data shrank, so out-of-range
                        // entries are skipped.
                        for (Integer pendingRow : pendingRows)
                        {
                            if (pendingRow < rowViews.length)
                            {
                                View row = rowViews[pendingRow];
                                if (row != null)
                                {
                                    row.layout(0, pendingRow * rowHeight,
                                            scrollView.getMeasuredWidth(), ((pendingRow + 1) * rowHeight)
                                                    + 2);
                                    layoutChildren(row, scrollView.getMeasuredWidth(), rowHeight);
                                }
                            }
                        }
                        pendingRows.clear();

                        // Places the dragged row under the pointer and slides the rows it passed
                        // over one slot toward its home slot.
                        if (draggedView != null)
                        {
                            int row = dragRow;
                            // The dragged row's top follows the pointer, clamped between the first
                            // slot and the last. Example: rowHeight 60, dragRow 2 and dragOffset
                            // -200 give -80, which is clamped to 0.
                            int top = rowHeight * row + dragOffset;

                            top = Math.max(top, 0);
                            top = Math.min(top, adapter.getCount() * rowHeight - rowHeight);

                            // During an automatic scroll the row is pinned to the bottom or top
                            // edge of the viewport, and dragOffset is recomputed from the scroll
                            // position so that the rounding at the drop matches where the row is
                            // shown.
                            if (scrollAnimator != null)
                            {
                                if (dragOffset > 0 || scrollingDown)
                                {
                                    top = scrollView.getScrollY() + scrollView.getMeasuredHeight()
                                            - rowHeight;

                                    dragOffset = scrollView.getScrollY() - rowHeight * row
                                            + scrollView.getMeasuredHeight() - rowHeight;
                                }
                                else
                                {
                                    top = scrollView.getScrollY();
                                    dragOffset = scrollView.getScrollY() - rowHeight * row;
                                }
                            }

                            draggedView.layout(0, top, scrollView.getMeasuredWidth(), top
                                    + rowHeight);
                            layoutChildren(draggedView, scrollView.getMeasuredWidth(), rowHeight);
                            // Draws the dragged row above the neighbours it overlaps.
                            draggedView.bringToFront();

                            // Number of slots passed, rounded to the nearest slot. Example:
                            // rowHeight 60 and dragOffset 100 give 1 full slot plus a remainder of
                            // 40; since 80 > 60 the count becomes 2.
                            int shiftRows = Math
                                    .abs(dragOffset / rowHeight);

                            if ((Math.abs(dragOffset) % rowHeight) * 2 > rowHeight)
                            {
                                shiftRows++;
                            }

                            // When dragging down, rows below the home slot move up one slot; when
                            // dragging up, rows above move down one slot.
                            if (dragOffset > 0)
                            {
                                // Moves up the rows newly passed since the last layout, from
                                // shiftedRows to shiftRows.
                                for (int i = shiftedRows; i < shiftRows; i++)
                                {
                                    int rowBelow = i + 1 + row;
                                    if (rowBelow >= 0 && rowBelow < rowViews.length)
                                    {
                                        View view = rowViews[rowBelow];
                                        top = rowHeight * (rowBelow - 1);
                                        if (view != null)
                                        {
                                            view.layout(0, top, scrollView.getMeasuredWidth(), top
                                                    + rowHeight);
                                            layoutChildren(draggedView,
                                                    scrollView.getMeasuredWidth(), rowHeight);
                                        }
                                    }
                                }

                                // Puts back in their own slots the rows no longer passed when the
                                // pointer moved back toward the start.
                                for (int i = shiftRows; i < shiftedRows; i++)
                                {
                                    int rowAbove = row + i + 1;
                                    if (rowAbove >= 0 && rowAbove < rowViews.length)
                                    {
                                        View view = rowViews[rowAbove];
                                        top = rowHeight * rowAbove;
                                        if (view != null)
                                        {
                                            view.layout(0, top, scrollView.getMeasuredWidth(), top
                                                    + rowHeight);
                                            layoutChildren(draggedView,
                                                    scrollView.getMeasuredWidth(), rowHeight);
                                        }
                                    }
                                }
                            }
                            else
                            {
                                // Moves down one slot the rows above the home slot that were newly
                                // passed.
                                for (int i = shiftedRows; i < shiftRows; i++)
                                {
                                    int rowAbove = row - i - 1;
                                    if (rowAbove >= 0 && rowAbove < rowViews.length)
                                    {
                                        View view = rowViews[rowAbove];
                                        top = rowHeight * (rowAbove + 1);
                                        if (view != null)
                                        {
                                            view.layout(0, top, scrollView.getMeasuredWidth(), top
                                                    + rowHeight);
                                            layoutChildren(draggedView,
                                                    scrollView.getMeasuredWidth(), rowHeight);
                                        }
                                    }
                                }

                                // Returns the rows above to their own slots when fewer are passed
                                // than before.
                                for (int i = shiftRows; i < shiftedRows; i++)
                                {
                                    int rowBelow = row - i - 1;
                                    if (rowBelow >= 0 && rowBelow < rowViews.length)
                                    {
                                        View view = rowViews[rowBelow];
                                        top = rowHeight * rowBelow;
                                        if (view != null)
                                        {
                                            view.layout(0, top, scrollView.getMeasuredWidth(), top
                                                    + rowHeight);
                                            layoutChildren(draggedView,
                                                    scrollView.getMeasuredWidth(), rowHeight);
                                        }
                                    }
                                }
                            }

                            // Remembered so the next layout only moves rows whose shifted state
                            // changes.
                            shiftedRows = shiftRows;
                        }
                    }
                }
            }
        };

        rowContainer.setBackgroundColor(Color.parseColor("#808080"));
        RelativeLayout.LayoutParams rlp4 = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        rowContainer.setLayoutParams(rlp4);
        scrollView.addView(rowContainer);

        // Handles the drag of a row in sort mode: it tracks the pointer, scrolls automatically
        // near the edges and reorders the adapter on drop.
        rowContainer.setOnDragListener(new View.OnDragListener()
        {
            @Override
            public boolean onDrag(View target, DragEvent event)
            {
                // Outside sort mode every drag event is refused.
                if (!sortMode)
                {
                    return false;
                }

                View view = (View) event.getLocalState();
                // Records the centre of the dragged row in container coordinates. Example:
                // rowHeight 60 and row 3 give 30 + 180 = 210.
                if (event.getAction() == DragEvent.ACTION_DRAG_STARTED)
                {
                    int row = indexOfView(view);
                    dragCenterY = (rowHeight / 2) + row * rowHeight;
                }
                else if (event.getAction() == DragEvent.ACTION_DRAG_ENTERED)
                {
                }
                else if (event.getAction() == DragEvent.ACTION_DRAG_LOCATION)
                {
                    // Event y is in container coordinates, so the offset is independent of the
                    // scroll position.
                    dragOffset = (int) event.getY() - dragCenterY;
                    // The pointer is within half a row of the viewport top and the view is not yet
                    // at the top, so an animation toward scroll position 0 starts unless one is
                    // already running.
                    if (event.getY() - scrollView.getScrollY() - (rowHeight / 2) < 0
                            && scrollView.getScrollY() > 0)
                    {
                        scrollView.setSmoothScrollingEnabled(true);
                        // Only one automatic scroll runs at a time; when it ends, settleDrag
                        // commits the move made so far.
                        if (scrollAnimator == null)
                        {
                            scrollStartY = scrollView.getScrollY();
                            scrollAnimator = ObjectAnimator
                                    .ofInt(scrollView, "scrollY", new int[] { 0 });
                            scrollAnimator.addListener(new AnimatorListenerAdapter()
                            {
                                @Override
                                public void onAnimationEnd(Animator animation)
                                {
                                    super.onAnimationEnd(animation);
                                    scrollAnimator = null;
                                    settleDrag();
                                }

                                @Override
                                public void onAnimationRepeat(Animator animation)
                                {
                                    super.onAnimationRepeat(animation);
                                }
                            });

                            scrollingDown = false;
                            // Duration is 100 ms per row to scroll. Example: scrollY 600 and
                            // rowHeight 60 give 10 rows and 1000 ms.
                            scrollAnimator.setDuration((100 * (scrollView.getScrollY() / rowHeight)))
                                    .start();
                        }
                    }
                    else if (event.getY() > scrollView.getScrollY() + scrollView.getMeasuredHeight()
                            - rowHeight
                            && scrollView.getScrollY() < adapter.getCount() * rowHeight
                                    - scrollView.getMeasuredHeight())
                    {
                        // The pointer is in the bottom row of the viewport and more content lies
                        // below, so the view scrolls toward the end of the list, which is count ×
                        // rowHeight minus the viewport height.
                        scrollView.setSmoothScrollingEnabled(true);
                        if (scrollAnimator == null)
                        {
                            scrollStartY = scrollView.getScrollY();
                            scrollAnimator = ObjectAnimator
                                    .ofInt(scrollView, "scrollY",
                                    new int[] { adapter.getCount() * rowHeight - scrollView.getMeasuredHeight() });
                            scrollAnimator.addListener(new AnimatorListenerAdapter()
                            {
                                @Override
                                public void onAnimationEnd(Animator animation)
                                {
                                    super.onAnimationEnd(animation);
                                    scrollAnimator = null;
                                    settleDrag();
                                }

                                @Override
                                public void onAnimationRepeat(Animator animation)
                                {
                                    super.onAnimationRepeat(animation);
                                }
                            });

                            // Tells onLayout to pin the dragged row to the bottom edge while this
                            // animation runs.
                            scrollingDown = true;
                            // Duration is again 100 ms per row, counted from the current scroll
                            // position to the full list height.
                            scrollAnimator.setDuration(100 * ((adapter.getCount() * rowHeight - scrollView.getScrollY()) / rowHeight)).start();
                        }
                    }
                    else
                    {
                        // When the pointer leaves the edge zones, any running automatic scroll is
                        // stopped and the move made so far is committed through settleDrag.
                        if (scrollAnimator != null)
                        {
                            scrollAnimator.cancel();
                            scrollAnimator = null;
                            settleDrag();
                        }
                    }
                    // Forces a layout so onLayout moves the dragged row and its neighbours to the
                    // new offset.
                    remeasureContainer();
                }
                else if (event.getAction() == DragEvent.ACTION_DRAG_ENDED)
                {
                    // On drop, any automatic scroll is stopped before the final position is
                    // computed.
                    if (scrollAnimator != null)
                    {
                        scrollAnimator.cancel();
                        scrollAnimator = null;
                    }

                    // Rounds the offset to the nearest whole row, with a remainder over half a row
                    // rounding away from zero. Example: rowHeight 60 and dragOffset -95 give -60;
                    // the remainder of 35 is over half, so -120, and the target is dragRow - 2.
                    int offset = dragOffset / rowHeight * rowHeight;
                    if ((Math.abs(dragOffset % rowHeight)) * 2 > rowHeight)
                    {
                        if (dragOffset > 0)
                        {
                            offset += rowHeight;
                        }
                        else
                        {
                            offset -= rowHeight;
                        }
                    }

                    dragOffset = offset;
                    int startRow = dragRow;
                    int endRow = dragRow + (dragOffset / rowHeight);
                    if (endRow != startRow)
                    {
                        // Once the item is removed, later positions shift down by one, so
                        // inserting at endRow puts it in the slot it was dropped on; a target at
                        // or past the shrunken count appends it.
                        if (endRow > startRow)
                        {
                            // Change notices are off during the remove and insert, so the observer
                            // does not rebuild the rows between the two steps.
                            adapter.setNotifyOnChange(false);

                            Object item = adapter.getItem(startRow);
                            adapter.remove(item);

                            if (endRow >= adapter.getCount())
                            {
                                adapter.add(item);
                            }
                            else
                            {
                                adapter.insert(item, endRow);
                            }

                            adapter.setNotifyOnChange(true);
                        }
                        else
                        {
                            adapter.setNotifyOnChange(false);

                            Object item = adapter.getItem(startRow);
                            adapter.remove(item);
                            adapter.insert(item, endRow);

                            adapter.setNotifyOnChange(true);
                        }
                    }

                    // Clears the drag state before the rebuild so onLayout takes its normal path,
                    // then rebuilds the window and informs subclasses through refreshActions.
                    draggedView = null;
                    dragOffset = 0;
                    dragCenterY = 0;
                    shiftedRows = 0;
                    loadRows(firstRow, lastRow);
                    refreshActions();
                }
                // Accepts events only while the header is visible and sort mode is on; the value
                // returned for DRAG_STARTED decides whether this container gets the rest of the
                // drag.
                return header.getVisibility() == View.VISIBLE && sortMode;
            }
        });

        if (sortButton != null)
        {

            sortButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    // Turns the button black when sort mode is being switched on and fully
                    // transparent when it is switched off, since sortMode is read before the
                    // toggle.
                    sortButton.setBackgroundColor(sortMode ? 0x000000 : 0xff000000);
                    toggleEditMode();
                }
            });
        }
    }

    public IconView getSortButton()
    {
        return sortButton;
    }

    /**
     * Set the row adapter
     * 
     * @param adapter
     */
    public void setAdapter(final SelectableArrayAdapter adapter)
    {
        // Replaces the adapter used for all row views; it is read before initRows, so it must be
        // set before the first layout completes.
        this.adapter = adapter;
        // Rebuilds the rows on every data change, holding the same lock as onLayout.
        adapter.registerDataSetObserver(new DataSetObserver()
        {

            @Override
            public void onChanged()
            {
                synchronized (rowContainer)
                {
                    // An empty list drops every row view, clears the selection and resets the
                    // window to the top.
                    if (adapter.getCount() == 0)
                    {
                        rowContainer.removeAllViewsInLayout();
                        rowViews = new View[0];
                        onSelectionChanged(null);
                        remeasureContainer();
                        firstRow = 0;
                    }

                    // With the window at the top, the rows are simply rebuilt from scratch.
                    if (firstRow == 0)
                    {
                        scrollView.scrollTo(0, 0);
                        initRows();
                    }
                    else
                    {
                        // If the data still reaches the old window's end, the same window is
                        // rebuilt; if not, everything is cleared and rebuilt from the top. Both
                        // cases scroll back to 0.
                        if (adapter.getCount() >= lastRow)
                        {
                            loadRows(firstRow, lastRow);
                            scrollView.scrollTo(0, 0);
                        }
                        else
                        {
                            rowContainer.removeAllViewsInLayout();
                            scrollView.scrollTo(0, 0);
                            rowViews = new View[0];
                            firstRow = 0;
                            initRows();
                        }
                    }
                }
            }
        });
    }

    /**
     * Called when a row was selected.
     * 
     * @param item
     *            the selected item, <code>null</code> if the selection was
     *            removed
     */
    public void onSelectionChanged(Object item)
    {
    }

    /**
     * Called after the rows were reordered by dragging
     */
    public void refreshActions()
    {
    }

    /**
     * Called to store the rows in their current order
     */
    public void onConfirm()
    {
    }

    /**
     * Switching mode triggers the adapter's change notice, and the observer then rebuilds the rows
     * with or without drag handles and click listeners.
     */
    public void toggleEditMode()
    {
        sortMode = !sortMode;
        adapter.notifyDataSetChanged();
    }

    /**
     * Creates views for positions newFirst to firstRow - 1 when the window moves up; firstRow must
     * still hold its old value when this is called.
     */
    public void fillRowsAbove(int newFirst)
    {
        for (int i = newFirst; i < firstRow; i++)
        {
            View oldRow = rowViews[i];
            View newRow = adapter.createView(i, rowContainer);

            RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, rowHeight + 2);
            rlp.setMargins(0, rowHeight * i, 0, 0);
            newRow.setBackgroundResource(selectedRow == i ? R.drawable.listselected
                    : R.drawable.listitem);
            if (sortMode)
            {
                addDragHandle(newRow);
            }
            newRow.setScrollContainer(false);
            rowContainer.addView(newRow, rlp);
            pendingRows.add(new Integer(i));
            rowViews[i] = newRow;
            bindRowClick(newRow);

            if (oldRow != null)
            {
                rowContainer.removeViewInLayout(oldRow);
            }
        }

        // While an automatic scroll runs, onScrollChanged remeasures once after all updates
        // instead.
        if (scrollAnimator == null)
        {
            remeasureContainer();
        }
    }

    /**
     * Drops the views of positions that scrolled off the top, keeping the dragged row's view so
     * the drag can continue while the view scrolls.
     */
    public void recycleRowsAbove(int newFirst)
    {
        for (int i = firstRow; i < newFirst; i++)
        {
            View view = rowViews[i];
            if (view != null && view != draggedView)
            {
                rowContainer.removeViewInLayout(view);
                rowViews[i] = null;
            }
        }
    }

    /**
     * Creates views for positions lastRow to newLast - 1 when the window grows downward; lastRow
     * must still hold its old value.
     */
    private void fillRowsBelow(int newLast)
    {
        // Never creates a row past the adapter's last position.
        int stop = Math.min(adapter.getCount(), newLast);

        for (int i = lastRow; i < stop; i++)
        {
            View oldRow = rowViews[i];
            View newRow = adapter.createView(i, rowContainer);
            RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, rowHeight + 2);

            rlp.setMargins(0, rowHeight * i, 0, 0);
            newRow.setBackgroundResource(selectedRow == i ? R.drawable.listselected
                    : R.drawable.listitem);
            if (sortMode)
            {
                addDragHandle(newRow);
            }
            newRow.setScrollContainer(false);
            rowContainer.addView(newRow, rlp);
            pendingRows.add(new Integer(i));
            rowViews[i] = newRow;
            bindRowClick(newRow);

            if (oldRow != null)
            {
                rowContainer.removeViewInLayout(oldRow);
            }
        }

        if (scrollAnimator == null)
        {
            remeasureContainer();
        }
    }

    /**
     * Drops the views from newLast up to the old lastRow, capped at the adapter count and keeping
     * the dragged row.
     */
    private void removeRowsFrom(int newLast)
    {
        int stop = Math.min(adapter.getCount(), lastRow);

        for (int i = newLast; i < stop; i++)
        {
            View view = rowViews[i];
            if (view != null && view != draggedView)
            {
                rowContainer.removeViewInLayout(view);
                rowViews[i] = null;
            }
        }
    }

    /**
     * In sort mode rows get no click listener, so taps cannot change the selection while rows are
     * dragged.
     */
    private void bindRowClick(View row)
    {
        if (!sortMode)
        {
            row.setOnClickListener(rowClickListener);
        }
    }

    /**
     * Adds a handle only to rows that are RelativeLayouts; other row views cannot be dragged.
     */
    private void addDragHandle(View row)
    {
        if (row instanceof RelativeLayout)
        {
            ImageView handle = new ImageView(row.getContext());
            handle.setBackgroundResource(R.drawable.sort);
            RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(
                    DisplayScaler.scaleValue(30), DisplayScaler.scaleValue(30));

            // The 30-pixel handle sits 45 scaled pixels from the right edge and is centred in the
            // row. Example: rowHeight 60 and a handle of 30 give a top margin of 15.
            rlp.setMargins(scrollView.getMeasuredWidth() - DisplayScaler.scaleValue(45),
                    (rowHeight - DisplayScaler.scaleValue(30)) / 2, 0, 0);
            handle.setLayoutParams(rlp);
            ((RelativeLayout) row).addView(handle);
            handle.setOnTouchListener(dragHandleListener);
        }
    }

    /**
     * Commits the row move made so far when an automatic scroll ends or is stopped, and keeps the
     * drag going from the row's new slot.
     */
    private void settleDrag()
    {
        // Uses the same half-row rounding as the drop handler to find the target row.
        int offset = dragOffset / rowHeight * rowHeight;

        if ((Math.abs(dragOffset % rowHeight)) * 2 > rowHeight)
        {
            if (dragOffset > 0)
            {
                offset += rowHeight;
            }
            else
            {
                offset -= rowHeight;
            }
        }

        dragOffset = offset;
        int startRow = dragRow;
        int endRow = dragRow + (dragOffset / rowHeight);
        if (endRow != startRow)
        {
            adapter.setNotifyOnChange(false);
            Object item = adapter.getItem(startRow);
            adapter.remove(item);

            adapter.insert(item, endRow);
            adapter.setNotifyOnChange(true);
        }

        // The drag state is cleared so loadRows can rebuild the window as usual.
        draggedView = null;
        dragOffset = 0;
        dragCenterY = 0;
        shiftedRows = 0;
        loadRows(firstRow, lastRow);
        // The new view at the target position becomes the dragged view, and its centre becomes the
        // new reference for dragOffset.
        draggedView = rowViews[endRow];
        dragRow = endRow;
        dragCenterY = (rowHeight / 2) + endRow * rowHeight;
    }

    /**
     * Swaps the selected row's view for a new one with the normal background; selectedRow itself
     * is left unchanged.
     */
    private void resetSelection()
    {
        if (selectedRow > -1)
        {
            View view = rowViews[selectedRow];
            if (view != null)
            {
                // Runs only when the selected row currently has a view, since rows outside the
                // window have none.
                View selectedContainer = adapter.createView(selectedRow, rowContainer);
                RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, rowHeight + 2);
                rlp.setMargins(0, selectedRow * rowHeight, 0, 0);
                selectedContainer.setBackgroundResource(R.drawable.listitem);
                selectedContainer.setOnClickListener(rowClickListener);
                selectedContainer.setScrollContainer(false);
                rowContainer.addView(selectedContainer, rlp);
                rowViews[selectedRow] = selectedContainer;
                pendingRows.add(new Integer(selectedRow));
                rowContainer.removeViewInLayout(view);
            }
        }
    }

    /**
     * Lays out a row's children by hand from their layout params, because rows are placed directly
     * rather than through a full measure pass.
     */
    public void layoutChildren(View child, int width, int height)
    {
        if (child instanceof RelativeLayout)
        {
            RelativeLayout parent = (RelativeLayout) child;
            for (int i = 0; i < parent.getChildCount(); i++)
            {
                View childView = parent.getChildAt(i);
                RelativeLayout.LayoutParams rlp = (LayoutParams) childView.getLayoutParams();
                int childHeight = rlp.height;
                // A WRAP_CONTENT or MATCH_PARENT size fills the rest of the row after the child's
                // margin. Example: width 400 and a left margin of 10 give a child width of 390.
                if (childHeight == LayoutParams.WRAP_CONTENT || childHeight == LayoutParams.MATCH_PARENT)
                {
                    childHeight = height - rlp.topMargin;
                }

                int childWidth = rlp.width;
                if (childWidth == LayoutParams.WRAP_CONTENT || childWidth == LayoutParams.MATCH_PARENT)
                {
                    childWidth = width - rlp.leftMargin;
                }

                // Only left and top margins are applied; right and bottom margins and alignment
                // rules are not taken into account.
                childView.layout(rlp.leftMargin, rlp.topMargin, rlp.leftMargin + childWidth, rlp.topMargin + childHeight);
            }
        }
    }

    /**
     * Builds the first window from the top of the list; it needs data and a measured viewport, and
     * otherwise does nothing.
     */
    private void initRows()
    {
        if (adapter.getCount() == 0)
        {
            return;
        }

        if (viewportHeight == 0)
        {
            // we don't have a measured viewport yet
            return;
        }

        // Row height comes from the first adapter view's layout params, so the adapter views must
        // carry an explicit pixel height.
        rowHeight = adapter.createView(0, rowContainer).getLayoutParams().height;
        firstRow = 0;
        // One extra row covers a partly shown row at the bottom. Example: viewport 500 and
        // rowHeight 60 give 8 + 1 = 9 rows, capped at the count.
        lastRow = (viewportHeight / rowHeight) + 1;

        if (lastRow > adapter.getCount())
        {
            lastRow = adapter.getCount();
        }

        rowContainer.removeAllViewsInLayout();
        View[] oldRows = rowViews;
        rowViews = new View[adapter.getCount()];
        loadRows(firstRow, lastRow);
    }

    /**
     * Forces a measure and layout of the container at full list height, since adding rows does not
     * request one.
     */
    private void remeasureContainer()
    {
        rowContainer.forceLayout();
        rowContainer.measure(scrollView.getMeasuredWidth(), adapter.getCount() * rowHeight);
        rowContainer.layout(0, 0, scrollView.getMeasuredWidth(), adapter.getCount() * rowHeight + 2);
    }

    /**
     * Rebuilds the views for positions firstRow to lastRow - 1 into a new array sized to the
     * current count, removing any old view that sat in the same slot.
     */
    private void loadRows(int firstRow, int lastRow)
    {
        View[] oldRows = rowViews;
        rowViews = new View[adapter.getCount()];

        for (int i = firstRow; i < lastRow; i++)
        {
            View oldRow = null;

            // After the data shrank, the old array may be shorter or longer than the new one, so
            // old views are only looked up where an index exists.
            if (i < oldRows.length)
            {
                oldRow = oldRows[i];
            }

            View newRow = adapter.createView(i, rowContainer);

            // Sets the row height from the first created view if initRows has not done so.
            if (rowHeight == 0)
            {
                rowHeight = newRow.getLayoutParams().height;
            }

            final RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, rowHeight + 2);

            rlp.setMargins(0, rowHeight * i, 0, 0);
            newRow.setBackgroundResource(R.drawable.listitem);
            if (sortMode)
            {
                addDragHandle(newRow);
            }
            newRow.setScrollContainer(false);
            rowContainer.addView(newRow, rlp);
            pendingRows.add(new Integer(i));
            rowViews[i] = newRow;

            if (oldRow != null)
            {
                rowContainer.removeViewInLayout(oldRow);
            }

            bindRowClick(newRow);
        }

        // Removes the old views at positions past the new adapter count.
        if (oldRows.length > lastRow)
        {
            for (int i = adapter.getCount(); i < oldRows.length; i++)
            {
                View oldRow = oldRows[i];
                rowContainer.removeViewInLayout(oldRow);
            }
        }

        // Adds a spacer in the last row's slot, giving the container a child that reaches the
        // bottom of the full list.
        bottomSpacer = new RelativeLayout(rowContainer.getContext());

        RelativeLayout.LayoutParams bottomRlp = new RelativeLayout.LayoutParams(
                LayoutParams.WRAP_CONTENT, rowHeight);

        bottomRlp.setMargins(0, rowHeight * (adapter.getCount() - 1), 0, 0);
        rowContainer.addView(bottomSpacer, bottomRlp);

        // Every rebuild clears the selection and tells subclasses so.
        selectedRow = -1;
        onSelectionChanged(null);
        // Remeasures at once on the main thread; from any other thread the remeasure is posted to
        // the header's thread.
        if (Looper.getMainLooper().getThread() == Thread.currentThread())
        {
            remeasureContainer();
        }
        else
        {
            header.post(new Runnable()
            {
                @Override
                public void run()
                {
                    remeasureContainer();
                }
            });
        }
    }

    /**
     * Called after each scroll step with the new top offset in pixels; the default does nothing.
     */
    public void onScrolled(int y)
    {
    }

    public RelativeLayout getBody()
    {
        return body;
    }

    /**
     * Finds a view's adapter position by identity among the created rows, or -1 if it is not in
     * the window.
     */
    private int indexOfView(View view)
    {
        for (int i = 0; i < rowViews.length; i++)
        {
            View row = rowViews[i];
            if (row != null && row == view)
            {
                return i;
            }
        }

        return -1;
    }

    /**
     * Highlights the row at a position, doing nothing if it is already selected or out of range.
     */
    public void selectRow(int row)
    {
        if ((selectedRow != row) && (selectedRow < adapter.getCount()))
        {
            if (row >= adapter.getCount())
            {
                return;
            }

            // The old selection is reset and queued before the index changes, so both the old and
            // the new rows are placed on the next layout.
            resetSelection();

            if (selectedRow >= 0 && selectedRow < rowViews.length)
            {
                View oldContainer = rowViews[selectedRow];
                pendingRows.add(new Integer(selectedRow));
            }

            selectedRow = row;
            pendingRows.add(new Integer(row));
            View selectedContainer = adapter.createView(selectedRow, rowContainer);

            RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, rowHeight + 2);
            rlp.setMargins(0, selectedRow * rowHeight, 0, 0);
            selectedContainer.setBackgroundResource(R.drawable.listselected);
            selectedContainer.setOnClickListener(rowClickListener);
            selectedContainer.setScrollContainer(false);
            rowContainer.addView(selectedContainer, rlp);
            rowViews[selectedRow] = selectedContainer;

            remeasureContainer();
        }
    }

    /**
     * Returns null when nothing is selected.
     */
    public Object getSelectedItem()
    {
        return selectedRow >= 0 ? adapter.getItem(selectedRow) : null;
    }

    /**
     * Scrolls to the selected row only when it lies outside the current window; the check uses
     * lastRow inclusively.
     */
    public void scrollToSelected()
    {
        if (selectedRow < firstRow || selectedRow > lastRow)
        {
            scrollView.setSmoothScrollingEnabled(true);
            // Posted so the animation starts after any pending layout; it scrolls over 2000 ms to
            // put the selected row's top at the top of the viewport.
            scrollView.post(new Runnable()
            {
                @Override
                public void run()
                {
                    ObjectAnimator.ofInt(scrollView, "scrollY", new int[] { selectedRow * rowHeight }).setDuration(2000)
                            .start();

                }
            });
        }
    }

    public RelativeLayout getHeader()
    {
        return header;
    }

    /**
     * @return the 'add' button
     */
    public ImageButton getAddButton()
    {
        return addButton;
    }

    /**
     * @return the 'edit' button
     */
    public IconView getEditButton()
    {
        return editButton;
    }

    /**
     * @return the 'save' button
     */
    public ImageButton getSaveButton()
    {
        return saveButton;
    }

    /**
     * @return the 'delete' button
     */
    public IconView getDeleteButton()
    {
        return deleteButton;
    }

    /**
     * @return <code>true</code> if it is currently in edit mode, else
     *         <code>false</code>
     */
    public boolean isEditMode()
    {
        // Edit mode and sort mode are the same flag.
        return sortMode;
    }

}
