package com.alrefen.imcreader.renderer;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;

import com.alrefen.imcreader.renderer.pageviews.BasePageView;
import com.alrefen.imcreader.renderer.pageviews.ScrollPageView;
import com.alrefen.imcreader.renderer.pageviews.SinglePageView;
import com.alrefen.imcreader.util.SupportUtilities;

import java.util.ArrayList;
import java.util.List;

/**
 * One screen of the reader's pager. It shows the stack at that screen, or in landscape the two
 * stacks of a spread side by side: a stack of one page as a SinglePageView, a longer stack as a
 * ScrollPageView. A tap on the screen shows or hides the scrubber and the action bar.
 */
public class PDFFragment extends Fragment {

    private static final String ARG_POSITION = "position";
    private static final String ARG_PAGE = "page";

    private final List<BasePageView> pageViews = new ArrayList<BasePageView>();

    /** position: the screen in the current orientation; page: the page shown first in each stack. */
    public static PDFFragment init(int position, int page) {
        PDFFragment fragment = new PDFFragment();
        Bundle arguments = new Bundle();
        arguments.putInt(ARG_POSITION, position);
        arguments.putInt(ARG_PAGE, page);
        fragment.setArguments(arguments);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        int position = getArguments().getInt(ARG_POSITION);
        LinearLayout screen = new LinearLayout(getActivity());
        // The tag names the screen by its position, so it can be found in the pager.
        screen.setTag("page_" + position);
        // Without an open issue the screen stays empty and takes no tap listener.
        if (IssuePDF.getInstance() == null) {
            return screen;
        }
        for (int stack : stacksOnScreen(position)) {
            // A stack of more than one page scrolls; a one-page stack is shown alone.
            BasePageView pageView = IssuePDF.getInstance().pageCountForStack(stack) > 1
                    ? new ScrollPageView(getActivity(), inflater, screen, position)
                    : new SinglePageView(getActivity(), inflater, screen, position);
            pageView.setPage(stack, getArguments().getInt(ARG_PAGE));
            // Width 0 with weight 1 shares the screen equally: each stack of a spread gets half.
            screen.addView(pageView.getView(), new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1));
            pageViews.add(pageView);
        }
        screen.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (getActivity() instanceof RendererActivity) {
                    ((RendererActivity) getActivity()).toggleRendererScrubber();
                }
            }
        });
        return screen;
    }

    /**
     * The stacks shown on a screen. A manifest gives each stack's screen in both orientations, so
     * a landscape spread finds its left and right stacks; a single PDF shows page n on screen n.
     */
    private List<Integer> stacksOnScreen(int position) {
        List<Integer> stacks = new ArrayList<Integer>();
        IssuePDF issuePDF = IssuePDF.getInstance();
        if (issuePDF.getIssue().isManifest()) {
            boolean landscape = SupportUtilities.isLandscape(getActivity());
            // Walks stacks until getStack returns null, so the stacks must be numbered without
            // gaps.
            for (int stack = 0; issuePDF.getStack(stack) != null; stack++) {
                // Position 0 is the stack's first page; the stack is on the screen holding that
                // page.
                int screen = landscape ? issuePDF.landscapePosition(stack, 0) : issuePDF.portraitPosition(stack, 0);
                if (screen == position) {
                    stacks.add(stack);
                }
            }
        } else {
            // Without a manifest, screen n shows stack n, which is page n of the PDF.
            stacks.add(position);
        }
        return stacks;
    }

    /**
     * A screen made ahead as a neighbour loads its custom interface when it becomes the current
     * one (a screen made as the current one loads it from its page views).
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // An empty pageViews means the view is not built yet, or is gone; nothing is loaded then.
        if (isVisibleToUser && !pageViews.isEmpty() && getActivity() instanceof RendererActivity) {
            String customInterfaceId = "";
            for (BasePageView pageView : pageViews) {
                String id = IssuePDF.getInstance().getCustomInterfaceIdForPage(pageView.page, 0);
                // The first non-empty id among the page views wins; later ones are ignored.
                if (customInterfaceId == null || customInterfaceId.isEmpty()) {
                    customInterfaceId = id;
                }
            }
            ((RendererActivity) getActivity()).loadCustomInterfaceWithId(customInterfaceId);
        }
    }

    @Override
    public void onDestroyView() {
        // The views are freed before the list is cleared, and onCreateView fills it again.
        for (BasePageView pageView : pageViews) {
            pageView.cleanUp();
        }
        pageViews.clear();
        super.onDestroyView();
    }
}
