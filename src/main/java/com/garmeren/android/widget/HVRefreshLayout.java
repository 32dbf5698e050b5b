/*
 * A RelativeLayout that shows a pull-to-refresh indicator. It adds its own ProgressBar in init,
 * treats the first other child as the scroll target, and lets a drag pull the bar in from the left
 * edge (HORIZONTAL, the default) or the top edge (VERTICAL). onInterceptTouchEvent claims a drag
 * only when the target cannot scroll back toward its start and the finger moves mainly along the
 * active axis; onTouchEvent then translates the bar by the drag distance. On release the bar
 * either slides back out of view or settles at standardPosition and fires onRefresh. isRefreshing
 * blocks both touch methods until setRefreshing(false) slides the bar away, and only the bar
 * moves, never the target.
 */
package com.garmeren.android.widget;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.support.v4.view.MotionEventCompat;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.garmeren.android.R;
import com.garmeren.android.utils.Util;

public class HVRefreshLayout extends RelativeLayout{
    private static final String TAG = "RefreshLayout";
    private View mTargetView; //拖动目标控件
    private ProgressBar mProgressView; //随拖动移动的进度条
    /**
     * Raw screen coordinates of the last ACTION_DOWN. The intercept test requires them to be
     * non-zero, so 0 means no gesture is being tracked.
     */
    private float startY;
    private float startX;
    private int touchSlop; //手指在屏幕上的最小滑动距离
    /**
     * Compared with standardPosition on release. It changes only through setTargetTranslationX/Y,
     * so during an animation it keeps its old value until onAnimationEnd syncs it.
     */
    private float mTargetTranslation; //进度条的移动距离
    /**
     * Both thresholds are computed once in init from 150 dp and 80 dp through Util.dip2px, then
     * compared directly with raw touch distances.
     */
    private int maxPosition; //最大拖动距离
    private int standardPosition; //自定义达到刷新的滑动距离
    private OnRefreshListener mListener;
    private int measureWidth;//测量得到的宽
    private int measureHeight;
    /**
     * Bar translation at ACTION_DOWN. While the target is disabled, the drag is added to it, so a
     * bar that is already out continues from where it is instead of jumping back to the edge.
     */
    private float downTranslate;
    private int progressIndex=-1;
    private Orient orient=Orient.HORIZONTAL;
    /**
     * True from the start of a snap to standardPosition until the start of a slide back out; while
     * true, both touch methods hand every event to the superclass.
     */
    private boolean isRefreshing = false;
    /**
     * If the bar is already resolved, this moves its centering to the other axis (addRule with 0
     * removes the old rule) and parks it outside the leading edge of the new axis by its measured
     * size.
     */
    public void setOrient(Orient orient){
        this.orient=orient;
        if(mProgressView!=null){
            RelativeLayout.LayoutParams params=(LayoutParams) mProgressView.getLayoutParams();
            if(orient == Orient.HORIZONTAL){
                params.addRule(RelativeLayout.CENTER_VERTICAL);
                params.addRule(CENTER_HORIZONTAL,0);
                mProgressView.setLeft(-mProgressView.getMeasuredWidth());
            }else{
                params.addRule(CENTER_HORIZONTAL);
                params.addRule(CENTER_VERTICAL,0);
                mProgressView.setTop(-mProgressView.getMeasuredHeight());
            }
        }
    }

    public enum Orient{
        VERTICAL,HORIZONTAL;
    }

    public HVRefreshLayout(Context context) {
        super(context);
        init(context, null);
    }

    public HVRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public HVRefreshLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs);
    }

    public void setOnRefreshListener(OnRefreshListener listener){
        this.mListener = listener;
    }

    /**
     * The bar is added here, before any child added later such as those inflated from XML, which
     * is why the drawing order is overridden to keep it on top.
     */
    private void init(Context context, AttributeSet attrs) {
        final ViewConfiguration configuration = ViewConfiguration.get(context);
        touchSlop = configuration.getScaledTouchSlop();
        standardPosition = Util.dip2px(getContext(), 80);
        maxPosition = Util.dip2px(getContext(), 150);
        // Without this flag the framework does not consult getChildDrawingOrder.
        ViewCompat.setChildrenDrawingOrderEnabled(this, true);
        ProgressBar progressBar = new ProgressBar(context);
        progressBar.setBackgroundResource(R.mipmap.oval_white_btn_bg);
        int padding = Util.dip2px(context, 13);

        int size = Util.dip2px(context, 50);
        progressBar.setPadding(padding,padding,padding,padding);

        this.addView(progressBar, new LayoutParams(size,size));
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        measureWidth = MeasureSpec.getSize(widthMeasureSpec);
        measureHeight = MeasureSpec.getSize(heightMeasureSpec);
        for(int i=0;i< getChildCount();i++){
            if(getChildAt(i) instanceof ProgressBar){
                progressIndex=i;
                break;
            }
        }
    }

    /**
     * Moves the bar to the last draw slot and shifts the children after it forward one slot,
     * keeping the rest in order. Example with 3 children and the bar at index 0: slot 0 draws
     * child 1, slot 1 draws child 2, and slot 2 draws the bar.
     */
    @Override
    protected int getChildDrawingOrder(int childCount, int i) {
        if(progressIndex<0){
            return i;
        }else{
            if(i==childCount-1){
                return progressIndex;
            }else if(i>=progressIndex){
                return i+1;
            }else{
                return i;
            }
        }
    }

    /**
     * Both views are resolved here, after a layout pass, because inflated children and the bar's
     * measured size are available by then; once set, they are not looked up again.
     */
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        if(getChildCount()==0){
            return;
        }
        if(mTargetView == null)
            ensureTarget();
        if(mProgressView == null)
            ensureProgress();
    }


    private void ensureProgress() {
        if(mProgressView != null) return;
        for(int i=0;i<getChildCount();i++){
            View child = getChildAt(i);
            if(child instanceof ProgressBar){
                mProgressView = (ProgressBar) child;
                // Hidden until a drag MOVE or setRefreshing(true) and offset by its own size, so it
                // starts just outside the visible area.
                mProgressView.setVisibility(View.INVISIBLE);
                RelativeLayout.LayoutParams params=(LayoutParams) mProgressView.getLayoutParams();
                if(orient == Orient.HORIZONTAL) {
                    params.addRule(RelativeLayout.CENTER_VERTICAL);
                    mProgressView.setLeft(-mProgressView.getMeasuredWidth());
                }else{
                    params.addRule(CENTER_HORIZONTAL);
                    mProgressView.setTop(-mProgressView.getMeasuredHeight());
                }
                return;
            }
        }
    }

    /**
     * 获取拖动目标View
     * 遍历找出第一个不是下拉进度条的控件
     */
    private void ensureTarget() {
        if(mTargetView == null){
            for(int i=0;i<getChildCount();i++){
                View child = getChildAt(i);
                if(!(child instanceof ProgressBar)){
                    mTargetView = child;
                    break;
                }
            }
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if(mTargetView == null || isRefreshing){
            return super.onInterceptTouchEvent(ev);
        }

        switch (MotionEventCompat.getActionMasked(ev)){

            case MotionEvent.ACTION_DOWN: //获取按下时的坐标
                startX = ev.getRawX();
                startY = ev.getRawY();
                if(orient == Orient.HORIZONTAL) {
                    downTranslate = mProgressView.getTranslationX();
                }else{
                    downTranslate = mProgressView.getTranslationY();
                }
                break;


            case MotionEvent.ACTION_MOVE:
                if(orient == Orient.HORIZONTAL) {
                    // Claims the drag when the target cannot scroll further left, a DOWN was
                    // recorded, the finger moved right by more than touchSlop and vertical drift
                    // stays under half of it. Example with touchSlop 16: moving from x 100 to 120
                    // with 5 px drift passes, but 8 px of drift fails because 16 / 2 is 8.
                    if (!canChildScrollLeft() && startX != 0 && startX - ev.getRawX() < -touchSlop && startY != 0 && Math.abs(startY - ev.getRawY()) < touchSlop / 2) {
                        return true;
                    }
                }else {
                    // Vertical counterpart of the test above: the finger moved down by more than
                    // touchSlop, with horizontal drift under half of it.
                    if (!canChildScrollDown() && startY != 0 && startY - ev.getRawY() < -touchSlop && startX != 0 && Math.abs(startX - ev.getRawX()) < touchSlop / 2) {
                        return true;
                    }
                }
                // A disabled target loses every other MOVE as well, so onTouchEvent handles the
                // gesture, resuming from downTranslate.
                if(!mTargetView.isEnabled()){
                    return true;
                }
                /**（手按下后触发）return true 子控件接受不到MOVE之类其他事件.
                 super（false）交给子控件处理（下拉框内控件点击下移控件，事件被拦截，子控件不能滑动）*/
                return super.onInterceptTouchEvent(ev);

            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP: //清空坐标
                startX = 0;
                startY = 0;
                break;
        }
        /**（手按下后触发）return true 子控件接受不到MOVE之类其他事件.
         super（false）交给子控件处理（下拉框内控件点击下移控件，事件被拦截，子控件不能滑动）*/
        return super.onInterceptTouchEvent(ev);
    }


    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if(mTargetView == null || isRefreshing){
            return super.onTouchEvent(ev);
        }
        switch (ev.getAction()){
            case MotionEvent.ACTION_DOWN:
                break;
            case MotionEvent.ACTION_MOVE:
                if(mProgressView.getVisibility() != View.VISIBLE){
                    mProgressView.setVisibility(View.VISIBLE);
                }
                if(orient == Orient.HORIZONTAL) {
                    if (mTargetView.isEnabled()) {
                        // The bar follows the drag distance from the DOWN point. A move of
                        // maxPosition or more is not applied and returns false, leaving the bar
                        // where it was; a drag back past the start gives a negative translation,
                        // which is applied.
                        if (ev.getRawX() - startX < maxPosition) {
                            setTargetTranslationX(ev.getRawX() - startX); //最大滑动到maxPosition
                            return true;
                        }
                    } else {
                        if (ev.getRawX() - startX < maxPosition) {
                            setTargetTranslationX(downTranslate + (ev.getRawX() - startX)); //最大滑动到maxPosition
                            return true;
                        }
                    }
                }else{
                    if(mTargetView.isEnabled()) {
                        if (ev.getRawY() - startY < maxPosition) {
                            setTargetTranslationY(ev.getRawY() - startY); //最大滑动到maxPosition
                            return true;
                        }
                    }else{
                        if (ev.getRawY() - startY < maxPosition) {
                            setTargetTranslationY(downTranslate + (ev.getRawY() - startY)); //最大滑动到maxPosition
                            return true;
                        }
                    }
                }
                return false;

            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                // Decided on the last translation. With standardPosition at 160 px, releasing at
                // 120 slides the bar out, while releasing at 200 snaps it to 160 and calls
                // onRefresh at once, before the animation ends.
                if(mTargetTranslation < standardPosition){
                    if(orient == Orient.HORIZONTAL) {
                        smoothToZeroX();
                    }else{
                        smoothToZeroY();
                    }
                }else{
                    if(orient == Orient.HORIZONTAL) {
                        smoothToMarginX(); //回弹到刷新的位置
                    }else{
                        smoothToMarginY(); //回弹到刷新的位置
                    }
                    if(mListener!=null){
                        mListener.onRefresh();
                    }
                }
                return false;
        }

        return super.onTouchEvent(ev);
    }

    /**
     * 回弹到零位点
     */
    private void smoothToZeroX() {
        // Clearing this first lets touches through again during the 200 ms slide. At the end the
        // bar is hidden, mTargetTranslation is set to minus its width and the target is
        // re-enabled.
        isRefreshing=false;
        mProgressView.animate()
                .translationX(-mProgressView.getMeasuredWidth())
                .setDuration(200)
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        mProgressView.setVisibility(View.INVISIBLE);
                        setTargetTranslationX(mProgressView.getTranslationX());
                        mTargetView.setEnabled(true);
                    }
                }).start();
    }

    /**
     * Vertical counterpart of smoothToZeroX, ending at minus the bar's measured height.
     */
    private void smoothToZeroY() {
        isRefreshing=false;
        mProgressView.animate()
                .translationY(-mProgressView.getMeasuredHeight())
                .setDuration(200)
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        mProgressView.setVisibility(View.INVISIBLE);
                        setTargetTranslationY(mProgressView.getTranslationY());
                        mTargetView.setEnabled(true);
                    }
                }).start();
    }


    /**
     * 回弹到距离起点standardPosition的位置
     */
    private void smoothToMarginX() {
        // Set before animating so touch handling stops at once. At the end mTargetTranslation
        // equals standardPosition, and the bar stays visible until a slide back out.
        isRefreshing=true;
        mProgressView.setVisibility(View.VISIBLE);
        mProgressView.animate()
                .translationX(standardPosition)
                .setDuration(200)
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        setTargetTranslationX(mProgressView.getTranslationX());
                        mTargetView.setEnabled(true);
                    }
                }).start();
    }

    /**
     * Vertical counterpart of smoothToMarginX.
     */
    private void smoothToMarginY() {
        isRefreshing=true;
        mProgressView.setVisibility(View.VISIBLE);
        mProgressView.animate()
                .translationY(standardPosition)
                .setDuration(200)
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        setTargetTranslationY(mProgressView.getTranslationY());
                        mTargetView.setEnabled(true);
                    }
                }).start();
    }

    /**
     * Every translation set outside an animation goes through these two setters, so the release
     * test reads the bar's current offset.
     */
    private void setTargetTranslationX(float translation) {
        mTargetTranslation = translation;
        mProgressView.setTranslationX(mTargetTranslation);
    }

    private void setTargetTranslationY(float translation) {
        mTargetTranslation = translation;
        mProgressView.setTranslationY(mTargetTranslation);
    }

    public interface OnRefreshListener{
        void onRefresh();
    }

    /**
     * Direction -1 asks whether the target can still scroll toward its left edge; a rightward pull
     * is intercepted only when it cannot.
     */
    public boolean canChildScrollLeft() {
        return ViewCompat.canScrollHorizontally(this.mTargetView, -1);
    }

    /**
     * Direction -1 asks whether the target can still scroll up toward its top; a downward pull is
     * intercepted only when it cannot.
     */
    public boolean canChildScrollDown() {
        return ViewCompat.canScrollVertically(this.mTargetView, -1);
    }

    public boolean isRefreshing() {
        return this.isRefreshing;
    }

    /**
     * Does nothing when the state already matches. Resolving the views first lets a refresh be
     * shown before onLayout has run.
     */
    public void setRefreshing(boolean refreshing) {
        if (refreshing) {
            if (!this.isRefreshing) {
                ensureProgress();
                ensureTarget();
                if(orient == Orient.HORIZONTAL) {
                    this.smoothToMarginX();
                }else{
                    this.smoothToMarginY();
                }
            }
        } else if (this.isRefreshing) {
            if(orient == Orient.HORIZONTAL) {
                this.smoothToZeroX();
            }else{
                this.smoothToZeroY();
            }
        }

    }
}
