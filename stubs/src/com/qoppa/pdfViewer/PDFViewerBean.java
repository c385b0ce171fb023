/*
 * Stand-in for the commercial PDF viewer bean (com.qoppa.pdfViewer.PDFViewerBean), which no
 * registry serves. PDFBox renders the pages; they are shown one under another in a scroll pane on
 * the right of a split pane whose left side is a tabbed pane with page thumbnails.
 */
package com.qoppa.pdfViewer;

import com.qoppa.pdf.PDFException;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PipedInputStream;
import java.util.ArrayList;
import java.util.List;

import javax.swing.DefaultListModel;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JViewport;
import javax.swing.Scrollable;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.rendering.PDFRenderer;

public class PDFViewerBean extends JPanel {
	/** Pages are rendered at this resolution; at actual size one point is one pixel. */
	private static final float DPI = 120;
	private static final int GAP = 10;
	private static final int THUMBNAIL_WIDTH = 90;

	private final PDFToolbar toolbar = new PDFToolbar();
	private final Pages pages = new Pages();
	private final JScrollPane pageScroll = new JScrollPane(pages);
	private final DefaultListModel<ImageIcon> thumbnails = new DefaultListModel<ImageIcon>();
	private final JList<ImageIcon> thumbnailList = new JList<ImageIcon>(thumbnails);
	private final JSplitPane split;
	private volatile boolean fitWidth;

	/** Kept for the callers; the stand-in needs no key and keeps none. */
	public static void setKey(String key) {
	}

	public PDFViewerBean() {
		super(new BorderLayout());
		thumbnailList.setVisibleRowCount(4);
		// choosing a thumbnail scrolls its page to the top of the view
		thumbnailList.addListSelectionListener(e -> {
			int i = thumbnailList.getSelectedIndex();
			if (i >= 0 && i < pages.getComponentCount()) {
				Rectangle r = pages.getComponent(i).getBounds();
				r.height = pageScroll.getViewport().getHeight();
				pages.scrollRectToVisible(r);
			}
		});
		JTabbedPane tabs = new JTabbedPane();
		tabs.addTab("Pages", new JScrollPane(thumbnailList));
		split = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, tabs, pageScroll);
		setSplitVisible(false, false);
		add(toolbar, BorderLayout.PAGE_START);
		add(split, BorderLayout.CENTER);
	}

	public PDFToolbar getToolbar() {
		return toolbar;
	}

	public JSplitPane getSplitPane() {
		return split;
	}

	/**
	 * Shows or hides the left side of the split; when shown and open it gets its preferred width,
	 * otherwise the divider sits at the left edge.
	 */
	public void setSplitVisible(boolean visible, boolean open) {
		split.getLeftComponent().setVisible(visible);
		split.setDividerLocation(visible && open ? -1 : 0);
	}

	/** Zoom mode 1 fits the page width to the view; any other mode shows pages at actual size. */
	public void setZoomMode(int mode) {
		fitWidth = mode == 1;
		pages.revalidate();
		pages.repaint();
	}

	public void clearDocument() {
		SwingUtilities.invokeLater(() -> showPages(new ArrayList<BufferedImage>()));
	}

	/**
	 * Reads and renders the whole document on the calling thread, then shows its pages on the
	 * event thread.
	 */
	public void loadPDF(InputStream in) throws PDFException {
		final List<BufferedImage> images = new ArrayList<BufferedImage>();
		try (PDDocument document = PDDocument.load(readAll(in))) {
			PDFRenderer renderer = new PDFRenderer(document);
			for (int i = 0; i < document.getNumberOfPages(); i++)
				images.add(renderer.renderImageWithDPI(i, DPI));
		} catch (IOException e) {
			throw new PDFException("Cannot read the PDF document: " + e.getMessage(), e);
		}
		SwingUtilities.invokeLater(() -> showPages(images));
	}

	/**
	 * Reads the stream to its end. A pipe whose writing thread has ended without closing it also
	 * ends there, once what was written has been read.
	 */
	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		try {
			for (int n; (n = in.read(buffer)) != -1;)
				bytes.write(buffer, 0, n);
		} catch (IOException e) {
			if (!(in instanceof PipedInputStream) || bytes.size() == 0)
				throw e;
		}
		return bytes.toByteArray();
	}

	private void showPages(List<BufferedImage> images) {
		pages.removeAll();
		thumbnails.clear();
		for (BufferedImage image : images) {
			pages.add(new Page(image));
			thumbnails.addElement(new ImageIcon(
				image.getScaledInstance(THUMBNAIL_WIDTH, -1, Image.SCALE_SMOOTH)));
		}
		pages.revalidate();
		pages.repaint();
	}

	/** One rendered page, drawn scaled to its bounds. */
	private static class Page extends JComponent {
		private final BufferedImage image;

		Page(BufferedImage image) {
			this.image = image;
			setPreferredSize(new Dimension(Math.round(image.getWidth() * 72 / DPI),
				Math.round(image.getHeight() * 72 / DPI)));
		}

		@Override
		protected void paintComponent(Graphics g) {
			((Graphics2D) g).setRenderingHint(RenderingHints.KEY_INTERPOLATION,
				RenderingHints.VALUE_INTERPOLATION_BILINEAR);
			g.drawImage(image, 0, 0, getWidth(), getHeight(), null);
		}
	}

	/** The pages one under another, centred, at actual size or scaled to the view's width. */
	private class Pages extends JPanel implements Scrollable {
		Pages() {
			super(null);
			setBackground(Color.GRAY);
		}

		private int viewWidth() {
			return getParent() instanceof JViewport ? getParent().getWidth() : getWidth();
		}

		private Dimension size(Component page) {
			Dimension d = page.getPreferredSize();
			if (fitWidth && d.width > 0) {
				double scale = (viewWidth() - 2.0 * GAP) / d.width;
				d = new Dimension((int) (d.width * scale), (int) (d.height * scale));
			}
			return d;
		}

		@Override
		public void doLayout() {
			int y = GAP;
			for (Component page : getComponents()) {
				Dimension d = size(page);
				page.setBounds((getWidth() - d.width) / 2, y, d.width, d.height);
				y += d.height + GAP;
			}
		}

		@Override
		public Dimension getPreferredSize() {
			int width = 0, height = GAP;
			for (Component page : getComponents()) {
				Dimension d = size(page);
				width = Math.max(width, d.width);
				height += d.height + GAP;
			}
			return new Dimension(width + 2 * GAP, height);
		}

		public Dimension getPreferredScrollableViewportSize() {
			return getPreferredSize();
		}

		public int getScrollableUnitIncrement(Rectangle visible, int orientation, int direction) {
			return 16;
		}

		public int getScrollableBlockIncrement(Rectangle visible, int orientation, int direction) {
			return orientation == SwingConstants.VERTICAL ? visible.height : visible.width;
		}

		public boolean getScrollableTracksViewportWidth() {
			return fitWidth;
		}

		public boolean getScrollableTracksViewportHeight() {
			return false;
		}
	}
}
