/*
 * Lets the user drag this layout's content to the right by scrolling it to negative x, then on
 * release animates it either fully out to minus the width or back to zero. onInterceptTouchEvent
 * decides from slop and direction whether to take the gesture, unless a child under the finger can
 * scroll that way, and onTouchEvent then follows the finger with scrollTo. finishDrag picks the
 * target, smoothScrollToWithVelocity starts the Scroller, computeScroll steps it on each frame and
 * completeScroll ends it. Pointer position, active pointer, drag flags and scrollState are shared
 * across these calls, and a PageDragListener hears of drag start, settle and scroll-out.
 */
package com.zaltatro.fm.views;

import android.content.Context;
import android.support.v4.view.MotionEventCompat;
import android.support.v4.view.ViewCompat;
import android.support.v4.view.ViewConfigurationCompat;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.animation.Interpolator;
import android.widget.Scroller;

import cn.jiajixin.nuwa.Hack;

import com.zaltatro.android.support.hotfix.DebugFlags;

import java.util.ArrayList;

public class DragLinerLayout extends ShadowLinerLayout{
	
	/**
	 * onDragStart fires on each down seen by onInterceptTouchEvent and when either touch path
	 * starts a drag. onPageSettled fires when a release snaps back to zero and after every
	 * measure. onPageScrolledOut fires when an animation step lands exactly on minus the width.
	 */
	public static interface PageDragListener {
		public void onDragStart(DragLinerLayout v);
		public void onPageSettled(DragLinerLayout v);
		public void onPageScrolledOut(DragLinerLayout v);
	}

	/**
	 * Cubic ease-out, (t-1)^3 + 1. It maps 0 to 0 and 1 to 1 and moves fastest early, so 0.5
	 * already gives 0.875 and settles slow down toward their target.
	 */
	private static final Interpolator scrollInterpolator = new Interpolator() {
        {
            if (DebugFlags.enabled) {
                System.out.println(Hack.class);
            }
        }

        @Override
        public float getInterpolation(float t) {
            t -= 1.0f;
            return t * t * t + 1.0f;
        }
    };

	private Scroller scroller;
	private PageDragListener dragListener;
	
	/**
	 * Per-page record whose only state, pendingReset, is cleared by completeScroll.
	 */
	static class PageState {
		boolean pendingReset;

		PageState() {
			if (DebugFlags.enabled) {
				System.out.println(Hack.class);
			}
		}
	}

	/**
	 * Paging touch slop in pixels; horizontal movement must exceed it before a drag starts.
	 */
	private int touchSlop;
	/**
	 * Upper limit, in pixels per second, passed to computeCurrentVelocity.
	 */
	private int maximumFlingVelocity;

	private final ArrayList<PageState> pages = new ArrayList<PageState>();
	/**
	 * Pointer id rather than index, because indexes shift when other pointers go down or up; each
	 * use looks the index up again with findPointerIndex.
	 */
	private int activePointerId = INVALID_POINTER;
	private static final int INVALID_POINTER = -1;

	/**
	 * Set once the gesture has moved vertically past slop; it makes later intercepts return false
	 * until an up or cancel resets it.
	 */
	private boolean isUnableToDrag;
	/**
	 * True while this layout owns the gesture; every non-down event is then intercepted.
	 */
	private boolean isBeingDragged;
	/**
	 * True from the start of a Scroller animation until completeScroll or a settling down clears
	 * it.
	 */
	private boolean smoothScrolling;
	private boolean scrollingCacheEnabled;

	// 0 = idle, 1 = dragging, 2 = settling
	private int scrollState = 0;

	private VelocityTracker velocityTracker;
	/**
	 * Reference x for the next delta. It moves with each handled step, so moves use incremental
	 * rather than total offsets.
	 */
	private float lastMotionX;
	private float lastMotionY;

	public DragLinerLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	/**
	 * Must run before any touch or scroll handling: it creates the Scroller with the ease-out
	 * interpolator and reads slop and fling limits scaled for the screen density.
	 */
	void init() {
		setWillNotDraw(false);
		setDescendantFocusability(FOCUS_AFTER_DESCENDANTS);
		setFocusable(true);
		final Context context = getContext();
		scroller = new Scroller(context, scrollInterpolator);
		final ViewConfiguration configuration = ViewConfiguration.get(context);
		touchSlop = ViewConfigurationCompat
				.getScaledPagingTouchSlop(configuration);
		maximumFlingVelocity = configuration.getScaledMaximumFlingVelocity();
	}
	
	private void setScrollState(int newState) {
        if (scrollState == newState) {
            return;
        }

        scrollState = newState;
    }
	
	public void setOnPageDragListener(PageDragListener listener) {
		this.dragListener = listener;
	}

    /**
     * Maps t in [0, 1] to sin((t - 0.5) * 0.15π). The result runs from about -0.23 to 0.23 and is
     * zero at t = 0.5; it stretches or shrinks the distance that sets a velocity-based duration.
     */
    float influence(float t) {
    	return (float)Math.sin((float) ((t - 0.5f) * (0.3f * Math.PI / 2.0f)));
    }

    /**
     * Settles with zero velocity, so the duration depends only on the distance.
     */
    void smoothScrollTo(int x, int y) {
        smoothScrollToWithVelocity(x, y, 0);
    }

    /**
     * Animates from the current scroll to (x, y). With no children it returns without scrolling.
     * If the target is already reached, it just ends any running animation and goes idle.
     */
    void smoothScrollToWithVelocity(int x, int y, int velocity) {
        if (getChildCount() == 0) {
            setScrollingCacheEnabled(false);
            return;
        }
        int sx = getScrollX();
        int sy = getScrollY();
        int dx = x - sx;
        int dy = y - sy;
        if (dx == 0 && dy == 0) {
            completeScroll();
            setScrollState(0);
            return;
        }

        setScrollingCacheEnabled(true);
        smoothScrolling = true;
        setScrollState(2);

        int width = getWidth();
        final int halfWidth = width / 2;
        // Fraction of one width being moved, capped at 1. A full-width move gives influence(1) ≈
        // 0.23, so distance ≈ 1.23 × halfWidth.
        final float distanceInfluenceForSnapDuration = influence(Math.min(1f, 1.0f * Math.abs(dx) / width));
        final float distance = halfWidth + halfWidth *  distanceInfluenceForSnapDuration;

        int duration = 0;
        velocity = Math.abs(velocity);
        // With a velocity, the duration is four times the milliseconds needed to cover the
        // distance at that speed. For example, 550 px at 2750 px/s gives 4 × 200 = 800, which is
        // then capped to 600.
        if (velocity > 0) {
            duration = 4 * Math.round(1000 * Math.abs(distance / velocity));
        } else {
            // Without a velocity, the duration is 100 ms plus 100 ms per width moved. For width
            // 900, dx -300 gives (0.333 + 1) × 100 = 133 ms, and a full -900 gives 200 ms.
            final float pageWidth = width ;
            final float pageDelta = (float) Math.abs(dx) / pageWidth;
            duration = (int) ((pageDelta + 1) * 100);
        }
        duration = Math.min(duration, 600);

        // The Scroller only computes positions. invalidate makes the framework draw, and drawing
        // calls computeScroll, which applies each position frame by frame.
        scroller.startScroll(sx, sy, dx, dy, duration);
        invalidate();
    }

    /**
     * Ends a running animation by aborting the Scroller, which moves its current position to the
     * final one, and then scrolling there, so the content lands on the target at once. If
     * smoothScrolling was already cleared, as the settling down in onInterceptTouchEvent does, the
     * content stays where it is.
     */
    private void completeScroll() {
        if (smoothScrolling) {
            setScrollingCacheEnabled(false);
            scroller.abortAnimation();
            int oldX = getScrollX();
            int oldY = getScrollY();
            int x = scroller.getCurrX();
            int y = scroller.getCurrY();
            if (oldX != x || oldY != y) {
                scrollTo(x, y);
            }
            setScrollState(0);
        }
        smoothScrolling = false;

        for (int i = 0; i < pages.size(); i++) {
            PageState page = pages.get(i);
            if (page.pendingReset) {
                page.pendingReset = false;
            }
        }
    }

	/**
	 * Runs from the draw pass after each invalidate. While the Scroller still has steps, it
	 * scrolls to the next position and invalidates again; once the Scroller is finished, it calls
	 * completeScroll to go idle.
	 */
	@Override
	public void computeScroll() {
		if (!scroller.isFinished() && scroller.computeScrollOffset()) {
			int oldX = getScrollX();
			int oldY = getScrollY();
			int x = scroller.getCurrX();
			int y = scroller.getCurrY();

			if (oldX != x || oldY != y) {
				scrollTo(x, y);
				// The callback fires only when a step both moves the content and ends exactly at
				// minus the width, as the final step of a scroll-out does.
				if (x==-getWidth()&&this.dragListener!=null) {
					this.dragListener.onPageScrolledOut(this);
				}
			}
			invalidate();
		} else {
			completeScroll();
		}
	}

	/**
	 * Returns true only once isBeingDragged is set. That happens on a rightward move past slop
	 * that is mostly horizontal, or on a down that arrives while a settle is running.
	 */
	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		// With no children there is nothing to drag, so events pass through untouched.
		if (getChildCount()<1) {
			return false;
		}
        /*
         * This method JUST determines whether we want to intercept the motion.
         */
        final int action = ev.getAction() & MotionEvent.ACTION_MASK;
        // Up or cancel ends the gesture. Flags and pointer are reset and the tracker is returned
        // to its pool, so the next down starts fresh.
        if (action == MotionEvent.ACTION_CANCEL || action == MotionEvent.ACTION_UP) {
            // Do not intercept touch event, let the child handle it
        	Log.v("DragLinerLayout", "Intercept done!");
            isBeingDragged = false;
            isUnableToDrag = false;
            activePointerId = INVALID_POINTER;
            if (velocityTracker != null) {
                velocityTracker.recycle();
                velocityTracker = null;
            }
            return false;
        }

        // After the down, the decision is sticky: once dragging, every event is taken, and once a
        // drag is ruled out, none is, until up or cancel.
        if (action != MotionEvent.ACTION_DOWN) {
            if (isBeingDragged) {
            	Log.v("DragLinerLayout", "Intercept returning true!");
                return true;
            }
            if (isUnableToDrag) {
            	Log.v("DragLinerLayout", "Intercept returning false!");
                return false;
            }
        }

        switch (action) {
            case MotionEvent.ACTION_MOVE: {
                // No active pointer has been recorded since the last up or cancel.
                final int activePointerId = this.activePointerId;
                if (activePointerId == INVALID_POINTER) {
                    break;
                }

                final int pointerIndex = MotionEventCompat.findPointerIndex(ev, activePointerId);
                final float x = MotionEventCompat.getX(ev, pointerIndex);
                final float dx = x - lastMotionX;
                final float xDiff = Math.abs(dx);
                final float y = MotionEventCompat.getY(ev, pointerIndex);
                final float yDiff = Math.abs(y - lastMotionY);
                
                Log.v("DragLinerLayout", "Moved x to " + x + "," + y+" diff="+xDiff+","+yDiff);

                // With checkV false, only children under (x, y) are asked whether they have room
                // to scroll against dx. Positions are updated so the next move measures from this
                // point.
                if (canScroll(this, false, (int) dx, (int) x, (int) y)) {
                    // Nested view has scrollable area under this point. Let it be handled there.
                	lastMotionX = x;
                    lastMotionY = y;
                    return false;
                }
                // dx is signed, so only a rightward move beyond slop that is more horizontal than
                // vertical starts a drag. With slop 16, a move of (+20, 5) starts one, while (-20,
                // 5) does not.
                if (dx>touchSlop&&xDiff>yDiff) {
                	Log.v("DragLinerLayout", "Starting drag! " + touchSlop);
                    isBeingDragged = true;
                    setScrollState(1);
                    lastMotionX = x;
                    setScrollingCacheEnabled(true);
                    if (dragListener!=null) {
                    	dragListener.onDragStart(this);
                    }
                }else if (yDiff>touchSlop) {
                	Log.v("DragLinerLayout", "Starting unable to drag!");
                    isUnableToDrag = true;
                }
                break;
            }

            case MotionEvent.ACTION_DOWN: {
            	lastMotionX = ev.getX();
                lastMotionY = ev.getY();
                activePointerId = MotionEventCompat.getPointerId(ev, 0);

                if (scrollState == 2) {
                    // We're settling instead of scrolling so we can just
                    // steal the event away. The content stops where it is, so the down in
                    // onTouchEvent does not jump it to the settle's end.
                	scroller.abortAnimation();
                	smoothScrolling = false;
                	isBeingDragged = true;
                	isUnableToDrag = false;
                    setScrollState(1);
                } else {                
                	// Not settling: finish any pending scroll.
                    completeScroll();
                	isBeingDragged = false;
                	isUnableToDrag = false;
                }
                
                Log.v("DragLinerLayout", "Down at " + lastMotionX + "," + lastMotionY
                        + " mIsBeingDragged=" + isBeingDragged + "mIsUnableToDrag=" + isUnableToDrag);
                // onDragStart is sent on every down that reaches this point, whether or not a drag
                // follows.
                if (this.dragListener!=null) {
                	this.dragListener.onDragStart(this);
                }
                break;
            }

            case MotionEventCompat.ACTION_POINTER_UP:
                onSecondaryPointerUp(ev);
                break;
        }

        if (!isBeingDragged) {
            // The only time we want to intercept motion events is if we are in the
            // drag mode.
            if (velocityTracker == null) {
                velocityTracker = VelocityTracker.obtain();
            }
            velocityTracker.addMovement(ev);
        }
        return isBeingDragged;
    }

	/**
	 * Receives events once intercept returned true, or when no child consumed them. Past the two
	 * early exits it returns true, so it keeps getting the rest of the gesture.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (getChildCount()<1) {
			return false;
		}
		
		if (ev.getAction() == MotionEvent.ACTION_DOWN
				&& ev.getEdgeFlags() != 0) {
			// Don't handle edge touches immediately -- they may actually belong
			// to one of our
			// descendants.
			return false;
		}

		// The tracker is created on demand here and released in finishDrag or on an intercepted up
		// or cancel.
		if (velocityTracker == null) {
			velocityTracker = VelocityTracker.obtain();
		}
		velocityTracker.addMovement(ev);

		final int action = ev.getAction();

		switch (action & MotionEvent.ACTION_MASK) {
			case MotionEvent.ACTION_DOWN: {
				// completeScroll jumps any running settle to its end, so a new gesture starts from
				// a fixed scroll position.
				completeScroll();

				// Remember where the motion event started
				lastMotionX = ev.getX();
				activePointerId = MotionEventCompat.getPointerId(ev, 0);
				break;
			}
			// A newly added pointer takes over tracking, and its x becomes the reference for later
			// deltas.
			case MotionEvent.ACTION_POINTER_DOWN: {
				final int index = MotionEventCompat.getActionIndex(ev);
				lastMotionX = MotionEventCompat.getX(ev, index);
				activePointerId = MotionEventCompat.getPointerId(ev, index);
				break;
			}
			case MotionEvent.ACTION_MOVE:
				// Drag detection for gestures that intercept did not claim. Unlike intercept's
				// rightward-only test, either horizontal direction counts here.
				if (!isBeingDragged) {
					final int pointerIndex = MotionEventCompat.findPointerIndex(ev, activePointerId);
					final float x = MotionEventCompat.getX(ev, pointerIndex);
					final float xDiff = Math.abs(x - lastMotionX);
					final float y = MotionEventCompat.getY(ev, pointerIndex);
					final float yDiff = Math.abs(y - lastMotionY);
					
					Log.v("DragLinerLayout", "Moved x to " + x + "," + y+" diff="+xDiff+","+yDiff);
					
					if (xDiff>touchSlop&&xDiff>yDiff) {
						Log.v("DragLinerLayout", "Starting drag! " + touchSlop);
						if (this.dragListener!=null) {
							this.dragListener.onDragStart(this);
						}
						
						isBeingDragged = true;
						lastMotionX = x;
						setScrollState(1);
						setScrollingCacheEnabled(true);
					}
				}
				if (isBeingDragged) {
					// Scroll to follow the motion event
					final int activePointerIndex = MotionEventCompat.findPointerIndex(ev,
							activePointerId);
					final float x = MotionEventCompat.getX(ev, activePointerIndex);
					// deltaX is positive when the finger moves left, which raises scrollX.
					final float deltaX = lastMotionX - x;
					lastMotionX = x;
					float scrollx = getScrollX() + deltaX;
					// Carries the fraction lost by the int cast into the reference x. A scrollx of
					// -12.6 scrolls to -12 and lowers lastMotionX by 0.6, so the next move's delta
					// includes that 0.6 and the error never grows.
					lastMotionX += scrollx - (int)scrollx;
					// Only positions left of zero are applied, so the content never moves left
					// past its rest position.
					if (scrollx < 0) {
						scrollTo((int)scrollx, getScrollY());
						smoothScrollTo((int)scrollx, getScrollY());
					}
				}
				break;
			case MotionEvent.ACTION_UP:
				if (isBeingDragged) {
					final VelocityTracker velocityTracker = this.velocityTracker;
					velocityTracker.computeCurrentVelocity(1000, maximumFlingVelocity);
					activePointerId = INVALID_POINTER;
					finishDrag(ev);
				}
				break;
			case MotionEvent.ACTION_CANCEL:
				if (isBeingDragged) {
					activePointerId = INVALID_POINTER;
					finishDrag(ev);
				}
				break;
			// After onSecondaryPointerUp, lastMotionX is re-read from whichever pointer is now
			// active, so the next move does not jump.
			case MotionEventCompat.ACTION_POINTER_UP:
				onSecondaryPointerUp(ev);
				lastMotionX = MotionEventCompat.getX(ev,
						MotionEventCompat.findPointerIndex(ev, activePointerId));
				break;
		}
		return true;
	}

    /**
     * When the lifted pointer was the tracked one, tracking switches to the other of the first two
     * pointers: index 1 if index 0 went up, otherwise index 0. The tracker is cleared so samples
     * from the old pointer do not mix into the new pointer's velocity.
     */
    private void onSecondaryPointerUp(MotionEvent ev) {
        final int pointerIndex = MotionEventCompat.getActionIndex(ev);
        final int pointerId = MotionEventCompat.getPointerId(ev, pointerIndex);
        if (pointerId == activePointerId) {
            // This was our active pointer going up. Choose a new
            // active pointer and adjust accordingly.
            final int newPointerIndex = pointerIndex == 0 ? 1 : 0;
            lastMotionX = MotionEventCompat.getX(ev, newPointerIndex);
            activePointerId = MotionEventCompat.getPointerId(ev, newPointerIndex);
            if (velocityTracker != null) {
                velocityTracker.clear();
            }
        }
    }
    
    /**
     * Ends the drag and chooses where to settle. xdiff is the scroll offset corrected by any gap
     * between the last handled x and the release x. Beyond a third of the width, the content
     * animates out to minus the width. Otherwise it animates back to zero and reports
     * onPageSettled at once, before that animation ends. Example: width 900, scrollX -350 and
     * release at lastMotionX give |xdiff| 350 > 300, so it scrolls out.
     */
    private void finishDrag(MotionEvent ev) {
        isBeingDragged = false;
        isUnableToDrag = false;
        if (velocityTracker != null) {
            velocityTracker.recycle();
            velocityTracker = null;
        }
        float releaseX = ev.getX();
        float xdiff = lastMotionX-releaseX+getScrollX();
        if (Math.abs(xdiff)>getWidth()/3) {
        	smoothScrollTo(-getWidth(), getScrollY());
        }else {
			smoothScrollTo(0, getScrollY());
			if (this.dragListener!=null) {
				dragListener.onPageSettled(this);
			}
		}
    }


	private void setScrollingCacheEnabled(boolean enabled) {
		if (scrollingCacheEnabled != enabled) {
			scrollingCacheEnabled = enabled;
		}
	}
	
    /**
     * Hit-tests recursively, from the topmost child (highest index) down. It converts (x, y) into
     * each child's own coordinates by adding the parent's scroll and subtracting the child's left
     * and top. Returns true as soon as any view under the point, at any depth, can scroll
     * horizontally in direction -dx; checkV false keeps the starting view itself out of that test.
     */
    protected boolean canScroll(View v, boolean checkV, int dx, int x, int y) {
        if (v instanceof ViewGroup) {
            final ViewGroup group = (ViewGroup) v;
            final int scrollX = v.getScrollX();
            final int scrollY = v.getScrollY();
            final int count = group.getChildCount();
            for (int i = count - 1; i >= 0; i--) {
                final View child = group.getChildAt(i);
                if (x + scrollX >= child.getLeft() && x + scrollX < child.getRight()
                        && y + scrollY >= child.getTop() && y + scrollY < child.getBottom()
                        && canScroll(child, true, dx, x + scrollX - child.getLeft(),
                                y + scrollY - child.getTop())) {
                    return true;
                }
            }
        }
        return checkV && ViewCompat.canScrollHorizontally(v, -dx);
    }
    
    /**
     * Every measure pass puts the content back at rest: smoothScrollTo(0, 0) starts an animation,
     * completeScroll jumps it to its end at once, and then onPageSettled is reported.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    	super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    	smoothScrollTo(0, 0);
    	completeScroll();
    	if (this.dragListener!=null) {
			dragListener.onPageSettled(this);
		}
    }
}
