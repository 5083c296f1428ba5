/*
 * Displays its ClickableCell children in an Android Gallery through a nested adapter, ignoring any
 * other child. With hasStub the adapter offers one slot past the loaded cells, capped by count,
 * and rendering that slot sends its index to the server with a progress indicator; cells later
 * added through addChild refresh the adapter. measureIn records the content width that childAt
 * measures cells with. initViews must run before the gallery is shown, as it creates the
 * placeholder view and attaches the adapter.
 */
package com.talbevan.uclient.ui;

import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageView;

import com.talbevan.mobitva.R;
import com.talbevan.uclient.Launcher;
import com.talbevan.uclient.protocol.ClientApi;
import com.talbevan.uclient.style.FlowLayout;

public class GalleryPanel extends ChildContainer {
    
    /**
     * Content width from the last measureIn; childAt measures each cell to it.
     */
    private int contentWidth;
    
    /**
     * Largest gallery height seen so far; the gallery's minimum height never drops below it.
     */
    private int galleryHeight;
    
    private ImageView imageView;
    
    private final Gallery gallery = new Gallery(Launcher.getContext());
    
    private final GalleryAdapter adapter;
    
    public GalleryPanel(int cId, ClientStyle style, boolean hasStub, int count) {
        super(cId, style);
        gallery.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.TOP);
        adapter = new GalleryAdapter(this, hasStub, count);
    }
    
    
    public void initViews() {
        imageView = new ImageView(Launcher.getContext());
        imageView.setBackgroundResource(R.drawable.n200);
        gallery.setAdapter(adapter);
    }
    
    
    /**
     * Uses the active screen's id rather than a stored one, and shows progress before sending.
     */
    public void sendSelection(int index) {
        ClientApi client = Launcher.getClient();
        ScriptPanel screen = Launcher.getController().getActiveScreen();
        Launcher.getController().showProgress();
        client.transmitActionPageGallery(screen.getCId(), getCId(), index);
        client.flush();
    }
    
    
    /* (non-Javadoc)
     * @see com.talbevan.uclient.ui.ChildContainer#addChild(com.talbevan.uclient.ui.Element)
     */
    @Override
    public void addChild(Element child) {
        // Non-cell children are dropped without notice; accepted ones make the gallery re-read its
        // count.
        if (child instanceof ClickableCell) {
            ClickableCell cell = (ClickableCell) child;
            cell.setDispatchPressedDisabled(true);
            super.addChild(cell);
            adapter.notifyDataSetChanged();
        }
    }


    @Override
    public void measureIn(FlowLayout layout) {
        contentWidth = layout.getContentMaxWidth();
        layout.addToLine(gallery, contentWidth);
        
        // E.g. heights 120 then 90 keep the minimum at 120.
        galleryHeight = Math.max(galleryHeight, gallery.getHeight());
        gallery.setMinimumHeight(galleryHeight);
    }


    /**
     * Called for every view request, so the cell is measured again each time.
     */
    public ClickableCell childAt(int i) {
        ClickableCell cell = (ClickableCell) getChild(i);
        cell.setDispatchPressedDisabled(true);
        cell.measureWidth(contentWidth);
        return cell;
    }

    
    private static class GalleryAdapter extends BaseAdapter {
        
        private final GalleryPanel panel;
        
        private final boolean hasStub;
        
        private final int count;

        public GalleryAdapter(GalleryPanel panel, boolean hasStub, int count) {
            // -1 stands for an unbounded gallery
            if (count == -1) {
                // Short.MAX_VALUE gives 32767 slots.
                count = Short.MAX_VALUE;
            }
            this.panel = panel;
            this.hasStub = hasStub;
            this.count = count;
        }

        @Override
        public int getCount() {
            // With a stub there is one slot past the cells: 3 cells and count 10 give 4, while 10
            // cells give 10.
            if (hasStub) {
                return Math.min(panel.getNumChilds() + 1, count);
            }
            // Without a stub the full count is reported, so positions past the cells get
            // placeholders.
            return count;
        }

        @Override
        public Object getItem(int position) {
            return panel.getChild(position);
        }

        @Override
        public long getItemId(int position) {
            // Positions double as ids.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // The first empty slot shows the imageView placeholder and sends its index to the
            // server; later empty slots each get a placeholder of their own, as a view can sit in
            // one slot only.
            View view = panel.imageView;
            // convertView is never reused; the first empty slot returns the shared imageView.
            int n = panel.getNumChilds();
            if (position < n) {
                view = panel.childAt(position);
                
            } else if (position == n) {
                panel.sendSelection(position);
            } else {
                view = new ImageView(Launcher.getContext());
                view.setBackgroundResource(R.drawable.n200);
            }
            return view;
        }
        
    }
}
