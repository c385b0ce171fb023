/*
 * Builds a preferences window whose left list switches a card panel between titled tabs. Most
 * controls are bound to properties of the shared Prefs object through a JGoodies
 * PresentationModel, so edits go straight into that bean. The two custom-field tabs instead hold
 * name lists backed by Hibernate entities. Their Add, Edit and Remove buttons update the on-screen
 * list and call static helpers that work through TransactionalAspect's current session.
 * TransactionalAspect must be initialised before the frame is built, because the constructor
 * already loads the stored field names.
 */
package ui;

import com.jgoodies.binding.PresentationModel;
import com.jgoodies.binding.adapter.BasicComponentFactory;
import com.jgoodies.binding.value.ValueModel;

import data.FieldDef;
import data.Prefs;

import db.Transactional;
import db.TransactionalAspect;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ScrollPaneConstants;
import javax.swing.border.EmptyBorder;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import org.hibernate.Criteria;
import org.hibernate.ScrollMode;
import org.hibernate.ScrollableResults;
import org.hibernate.Session;
import org.hibernate.criterion.Projections;
import org.hibernate.criterion.Restrictions;

@SuppressWarnings({"unchecked", "rawtypes"})
public class PreferencesFrame extends JFrame {
	// Each constant's title is both the card name registered in createTab and, through toString,
	// the text the list shows and later passes to CardLayout.show, so the two must stay identical.
	public static enum Tabs {
		SESSION_LAUNCH("Session Launch"),
		UPDATES("Updates"),
		CUSTOM_SUBJECT_FIELDS("Custom subject fields"),
		CUSTOM_SESSION_FIELDS("Custom session fields"),
		PHI("Protected health information"),
		OTHER("Other");

		public String title;

		Tabs(String title) {
			this.title = title;
		}

		@Override
		public String toString() {
			return title;
		}
	};

	// Standalone entry point that sets up the transaction aspect with an ownerless progress
	// dialog, then builds the frame, which makes itself visible from its constructor.
	public static void main(String args[]) {
		TransactionalAspect.init(new ProgressDialog(null));
		new PreferencesFrame();
	}

	// Property names given to getModel below must match bean properties of Prefs.
	private final PresentationModel<Prefs> model;

	// Holds one card per tab, each registered by createTab under its tab title.
	JPanel cardPanel;

	public PreferencesFrame() {
		super("Preferences");

		setLayout(new BorderLayout());
		CardLayout cl = new CardLayout();

		cardPanel = new JPanel(cl);
		add(cardPanel, BorderLayout.CENTER);

		this.model = new PresentationModel<Prefs>(Prefs.getPrefs());

		JComponent p;

		// Cards may be added in any order: they are looked up by title, not position, and the list
		// on the left follows the enum order.
		p = createTab(makeCustomFieldsPanel(Tabs.CUSTOM_SUBJECT_FIELDS.title, "SubjectFieldDef"), Tabs.CUSTOM_SUBJECT_FIELDS);
		p = createTab(makeCustomFieldsPanel(Tabs.CUSTOM_SESSION_FIELDS.title, "SessionFieldDef"), Tabs.CUSTOM_SESSION_FIELDS);

		p = createTab(Box.createVerticalBox(), Tabs.SESSION_LAUNCH);
		p.add(BasicComponentFactory.createCheckBox(
			model.getModel("verifyLaunchSettings"),
			"<html>Verify launch settings before launching test"));
		p.add(Box.createRigidArea(new Dimension(0, 10)));
		Box fields = Box.createVerticalBox();
		fields.setBorder(BorderFactory.createTitledBorder("Default Test Options"));
		fields.add(new JLabel("Launch T.O.V.A. session using:"));
		ValueModel launchOptionModel = model.getModel("launchOption");
		fields.add(BasicComponentFactory.createRadioButton(launchOptionModel, Prefs.LaunchOption.GRLDR, "Test grloader"));
		fields.add(BasicComponentFactory.createRadioButton(launchOptionModel, Prefs.LaunchOption.USB, "T.O.V.A. USB Device"));
		fields.add(BasicComponentFactory.createRadioButton(launchOptionModel, Prefs.LaunchOption.PTE, "T.O.V.A. Precision Test Environment"));
		{
			Box options = Box.createVerticalBox();
			options.setBorder(new EmptyBorder(0, 24, 0, 0));
			final JCheckBox useBootCD, rebootLater;
			options.add(useBootCD = BasicComponentFactory.createCheckBox(model.getModel("useBootCD"), "Use Boot CD"));
			options.add(rebootLater = BasicComponentFactory.createCheckBox(model.getModel("rebootLater"), "Reboot Later"));
			fields.add(options);
			// The listener's instance initialiser runs propertyChange once at construction, so the
			// two sub-options start enabled only if the stored launch option already reads as
			// "PTE". After that they follow each radio change.
			launchOptionModel.addValueChangeListener(new PropertyChangeListener() {
				{
					propertyChange(null);
				}

				@Override
				public void propertyChange(PropertyChangeEvent e) {
					boolean enabled = launchOptionModel.getValue().toString().equals("PTE");
					useBootCD.setEnabled(enabled);
					rebootLater.setEnabled(enabled);
				}
			});
		}
		p.add(fields);

		p = createTab(Box.createVerticalBox(), Tabs.UPDATES);
		ValueModel valueModel = model.getModel("automaticUpdate");
		p.add(BasicComponentFactory.createRadioButton(
			valueModel,
			Prefs.AutomaticUpdate.Download,
			"Download automatically"));
		p.add(BasicComponentFactory.createRadioButton(
			valueModel,
			Prefs.AutomaticUpdate.CheckOnly,
			"Check, but notify only"));
		p.add(BasicComponentFactory.createRadioButton(
			valueModel,
			Prefs.AutomaticUpdate.NoCheck,
			"Do not check automatically"));

		p = createTab(Box.createVerticalBox(), Tabs.PHI);

		final ValueModel showMultipleModel = model.getModel("showMultipleSubjects");
		p.add(BasicComponentFactory.createCheckBox(
			showMultipleModel,
			"Show multiple subjects"));
		valueModel = model.getModel("enableShowAllButton");
		final JCheckBox enableShowAllButton = BasicComponentFactory.createCheckBox(
			valueModel,
			"Enable 'Show All' button");
		p.add(enableShowAllButton);
		// The same initialiser pattern applies here: at start the 'Show All' box is disabled and
		// cleared whenever multiple subjects are off.
		showMultipleModel.addValueChangeListener(new PropertyChangeListener() {
			{
				propertyChange(null);
			}

			@Override
			public void propertyChange(PropertyChangeEvent e) {
				boolean enabled = (Boolean)showMultipleModel.getValue();
				enableShowAllButton.setEnabled(enabled);
				// Clearing the box while disabling it keeps 'Show All' from staying ticked while
				// multiple subjects are hidden.
				if (!enabled)
					enableShowAllButton.setSelected(false);
			}
		});

		p = createTab(Box.createVerticalBox(), Tabs.OTHER);
		valueModel = model.getModel("autoTestTime");
		p.add(BasicComponentFactory.createCheckBox(valueModel, "Automatic Test Date/Time"));
		valueModel = model.getModel("uniqueIDs");
		p.add(BasicComponentFactory.createCheckBox(valueModel, "Enforce unique IDs"));

		// Index 0 is selected before the listener exists because its initialiser calls
		// valueChanged at once and reads getSelectedValue, which would be null with no selection.
		// As a result Session Launch is shown first rather than the first card added.
		final JList tabs = new JList(Tabs.values());
		tabs.setSelectedIndex(0);
		tabs.addListSelectionListener(new ListSelectionListener() {
			{
				valueChanged(null);
			}

			public void valueChanged(ListSelectionEvent e) {
				// The selected constant's toString is its title, which is the card name createTab
				// used.
				cl.show(cardPanel, tabs.getSelectedValue().toString());
			}
		});
		JScrollPane sp;
		add(sp = new JScrollPane(tabs), BorderLayout.WEST);
		sp.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED);

		p = new JPanel();
		add(p, BorderLayout.SOUTH);
		p.add(new JButton(new DisposeAction(this, "Close")));

		// pack sizes the frame to fit the largest card, so switching tabs does not resize the
		// window.
		this.pack();

		this.setLocationRelativeTo(null);
		this.setDefaultCloseOperation(DISPOSE_ON_CLOSE);
		this.setVisible(true);
	}

	// Builds one custom-field tab for a Hibernate entity name such as "SubjectFieldDef". The list
	// model starts with the names stored for that entity, and each button changes the list model
	// and the database together. entityF is the final copy the anonymous actions capture.
	private static JPanel makeCustomFieldsPanel(String title, String entity) {
		JPanel p = new JPanel(new BorderLayout());
		p.setBorder(BorderFactory.createTitledBorder(title));
		final DefaultListModel customModel = new DefaultListModel();
		final String entityF = entity;
		for (String name: fieldNames(entity)) {
			customModel.addElement(name);
		}
		final JList customList = new JList(customModel);
		p.add(new JScrollPane(customList), BorderLayout.CENTER);
		JPanel buttons = new JPanel();
		buttons.add(new JButton(new AbstractAction("Add") {
			@Override
			public void actionPerformed(ActionEvent e) {
				// Cancel returns null and changes nothing. Input is trimmed, blank input is
				// ignored and a name already in the list is skipped, so "  Age " becomes "Age" and
				// is added only if "Age" is absent.
				String name = JOptionPane.showInputDialog("Custom field name");
				if (name == null)
					return;
				name = name.trim();
				if (name.length() > 0)
					if (!customModel.contains(name)) {
						customModel.addElement(name);
						addField(entityF, name);
					}
			}
		}));
		buttons.add(new JButton(new AbstractAction("Edit") {
			@Override
			public void actionPerformed(ActionEvent e) {
				int sel = customList.getSelectedIndex();
				// Nothing happens with no selection (index -1). The same trim, blank and duplicate
				// checks apply, so re-entering the unchanged name is a no-op. The list entry is
				// renamed first, then the stored row is found under the old name.
				if (sel >= 0) {
					String oldName = (String)customModel.get(sel);
					String name = JOptionPane.showInputDialog("Custom field name", oldName);
					if (name == null)
						return;
					name = name.trim();
					if (name.length() > 0)
						if (!customModel.contains(name)) {
							customModel.set(sel, name);
							changeField(entityF, oldName, name);
						}
				}
			}
		}));
		buttons.add(new JButton(new AbstractAction("Remove") {
			@Override
			public void actionPerformed(ActionEvent e) {
				int sel = customList.getSelectedIndex();
				if (sel >= 0) {
					// The database row is removed before the list entry, while the selected name
					// can still be read from the model.
					removeField(entityF, (String)customModel.get(sel));
					customModel.remove(sel);
				}
			}
		}));
		p.add(buttons, BorderLayout.SOUTH);
		return p;
	}

	// Registers the panel as a card under the tab title and gives it a matching titled border. It
	// returns the same panel so the caller can keep adding controls to it.
	private JComponent createTab(JComponent panel, Tabs tab) {
		cardPanel.add(panel, tab.title);
		panel.setBorder(BorderFactory.createTitledBorder(tab.title));
		return panel;
	}

	// Reads only the name property of every row of the given entity with a forward-only scroll. It
	// collects the names in the order the query returns them and closes the cursor before
	// returning.
	@Transactional
	private static List<String> fieldNames(String entity) {
		Session session = TransactionalAspect.getCurrentSession();
		Criteria c = session.createCriteria(entity);
		c.setProjection(Projections.property("name"));

		ScrollableResults results = c.scroll(ScrollMode.FORWARD_ONLY);
		List<String> names = new ArrayList<String>();
		while (results.next())
			names.add((String)results.get(0));
		results.close();
		return names;
	}

	// Saves a new FieldDef only when no row of this entity already has the name. The entity name
	// is passed to save because the same FieldDef class is stored under both entity names.
	// uniqueResult throws if more than one row matches.
	@Transactional
	private static void addField(String entity, String name) {
		Session session = TransactionalAspect.getCurrentSession();
		Criteria c = session.createCriteria(entity);
		c.add(Restrictions.eq("name", name));
		FieldDef field = (FieldDef)c.uniqueResult();
		if (field == null) {
			field = new FieldDef(name);
			session.save(entity, field);
		}
	}

	// Renames the row found under oldName and updates it under the same entity name. If no row
	// matches, nothing is stored.
	@Transactional
	private static void changeField(String entity, String oldName, String name) {
		Session session = TransactionalAspect.getCurrentSession();
		Criteria c = session.createCriteria(entity);
		c.add(Restrictions.eq("name", oldName));
		FieldDef field = (FieldDef)c.uniqueResult();
		if (field != null) {
			field.setName(name);
			session.update(entity, field);
		}
	}

	// Deletes the row with this name if one exists; a missing row is ignored.
	@Transactional
	private static void removeField(String entity, String name) {
		Session session = TransactionalAspect.getCurrentSession();
		Criteria c = session.createCriteria(entity);
		c.add(Restrictions.eq("name", name));
		FieldDef field = (FieldDef)c.uniqueResult();
		if (field != null)
			session.delete(field);
	}
}
