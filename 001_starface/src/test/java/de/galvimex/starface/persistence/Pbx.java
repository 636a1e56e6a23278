package de.galvimex.starface.persistence;

import de.galvimex.starface.ModuleSystemStart;
import de.galvimex.starface.TestStart;
import de.galvimex.starface.config.wire.forms.LineType;
import de.galvimex.starface.config.wire.forms.WireUnitBean;
import de.galvimex.starface.persistence.connector.CATConnectorPGSQL.TelephoneNumberType;
import de.galvimex.starface.persistence.connector.GroupHandler;
import de.galvimex.starface.persistence.connector.PersonAndAccountHandler;
import de.galvimex.starface.persistence.connector.SipAndPhonesHandler;
import de.galvimex.starface.persistence.connector.SipAndPhonesHandler.DeviceFunctionType;
import de.galvimex.starface.persistence.connector.WireSettingsHandler;
import de.galvimex.starface.persistence.databean.config.phone.PhoneBeanLite;
import de.galvimex.starface.persistence.databean.config.phone.PhoneConfigBean;
import de.galvimex.starface.persistence.databean.config.phone.SipPhoneBean;
import de.galvimex.starface.persistence.databean.core.ExtendedGroup;
import de.galvimex.starface.persistence.databean.core.NumberBlockBean;
import de.galvimex.starface.persistence.databean.core.PhoneNumberBeanLite;
import de.galvimex.starface.persistence.databean.core.UserData;

import de.starface.core.component.StarfaceComponentProvider;
import de.starface.core.component.events.StarfaceEventService;
import de.starface.events.AccountRelatedEvent;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

import org.bushe.swing.event.annotation.EventSubscriber;

/**
 * The handlers on the test's fresh PBX database, and the data that the admin enters before a job
 * runs: users, numbers and their blocks, entered through the handlers as the admin UI does.
 */
public final class Pbx {

	private Pbx() {
	}

	public static <T> T handler(Class<T> type) throws Exception {
		TestStart.registry();
		return StarfaceComponentProvider.getInstance().fetch(type);
	}

	/**
	 * A second start on the same database and folders: a new component provider with the host's
	 * components started as the start starts them.
	 */
	public static StarfaceComponentProvider restart() throws Exception {
		StarfaceComponentProvider provider = new StarfaceComponentProvider();
		ModuleSystemStart.startHost(provider, TestStart.settings());
		return provider;
	}

	/**
	 * A new user (account and person) without licence, as the user admin saves it.
	 */
	public static UserData user(String firstName, String familyName) throws Exception {
		UserData user = new UserData();
		user.setFirstName(firstName);
		user.setFamilyName(familyName);
		user.setLoginNumber(unique());
		user.setPassword("secret");
		user.setEmail(user.getLoginNumber() + "@example.com");
		return handler(PersonAndAccountHandler.class).saveUserData(user, false).orElseThrow();
	}

	/**
	 * A new group with an internal number, as the group admin saves it; returns it with its ids.
	 */
	public static ExtendedGroup group(String description, String extension) throws Exception {
		ExtendedGroup group = new ExtendedGroup();
		group.setDescription(description + " " + unique());
		group.setLoginNumber(unique());
		group.setIntPhoneNumber(number(extension, TelephoneNumberType.INTERNAL));
		handler(GroupHandler.class).createGroup(group);
		return group;
	}

	/**
	 * The events about accounts that are published while the job runs, in their order.
	 */
	public static List<AccountRelatedEvent> events(Callable<?> job) throws Exception {
		List<AccountRelatedEvent> events = new CopyOnWriteArrayList<>();
		Object recorder = new Object() {
			@EventSubscriber
			public void on(AccountRelatedEvent event) {
				events.add(event);
			}
		};
		StarfaceEventService eventService = handler(StarfaceEventService.class);
		eventService.subscribe(recorder);
		try {
			job.call();
		} finally {
			eventService.unsubscribe(recorder);
		}
		return events;
	}

	/**
	 * A new number of the type on line 0, without a block.
	 */
	public static PhoneNumberBeanLite number(String extension, TelephoneNumberType type) throws Exception {
		WireSettingsHandler wire = handler(WireSettingsHandler.class);
		PhoneNumberBeanLite number = new PhoneNumberBeanLite(wire.getNextPhoneNumberId());
		number.setPhoneNumber(extension);
		number.setType(type);
		wire.savePhoneNumber(number, 0, 1);
		return number;
	}

	/**
	 * A new ISDN line (lineconfiguration and its wiresettings), as the line admin saves it.
	 */
	public static int line(String name) throws Exception {
		WireSettingsHandler wire = handler(WireSettingsHandler.class);
		WireUnitBean line = new WireUnitBean();
		line.setLineconfigurationid(wire.getNextLineconfigurationId());
		line.setWireName(name);
		line.setZapataconf("TE");
		line.setConType(LineType.DEVICE);
		line.setGenerated(true);
		wire.saveWireUnit(line);
		return line.getLineconfigurationid();
	}

	/**
	 * A new external number in a new single-number block (country 49, area 30) of the line.
	 */
	public static PhoneNumberBeanLite externalNumber(String extension, int lineId) throws Exception {
		WireSettingsHandler wire = handler(WireSettingsHandler.class);
		NumberBlockBean block = new NumberBlockBean(wire.getNextNumberblockId());
		block.setExitcode("00");
		block.setCountrycode("49");
		block.setLocalareacode("30");
		block.setTrunkNumber(extension);
		block.setNumbersFrom(extension);
		block.setNumbersTo(extension);
		wire.saveNumberBlock(block, lineId, false);
		PhoneNumberBeanLite number = new PhoneNumberBeanLite(wire.getNextPhoneNumberId());
		number.setPhoneNumber(extension);
		number.setType(TelephoneNumberType.EXTERNAL);
		wire.savePhoneNumber(number, lineId, block.getId());
		return wire.getPhoneNumberForId(number.getId());
	}

	/**
	 * A phone model's SIP defaults, as the phone admin saves a new model.
	 */
	public static int phoneModel(String name) throws Exception {
		SipPhoneBean model = new SipPhoneBean();
		model.setName(name);
		model.setType("friend");
		model.setHost("dynamic");
		model.setDtmfmode("rfc2833");
		model.setAllow("alaw");
		model.setQualifyFreq("60");
		return handler(SipAndPhonesHandler.class).savePhoneDefaultSip(model);
	}

	/**
	 * A new SIP phone of a new model, provisioned at position 0; returns its config with the SIP
	 * account and user name.
	 */
	public static PhoneConfigBean phone(String name) throws Exception {
		String mac = "00:04:13:" + unique().substring(0, 2) + ":" + unique().substring(0, 2) + ":" + unique().substring(0, 2);
		return handler(SipAndPhonesHandler.class).installSipPhone(phoneModel("Model " + name), name, "192.0.2.10", mac,
				"192.0.2.1", false, null, DeviceFunctionType.Phone, true, false).get(0);
	}

	/**
	 * The phone's entry in the telephone table.
	 */
	public static PhoneBeanLite phoneEntry(PhoneConfigBean config) throws Exception {
		PhoneBeanLite phone = new PhoneBeanLite();
		phone.setName("SIP/" + config.getAccountUsername());
		phone.setId(handler(SipAndPhonesHandler.class).getTelephoneIdBySipName(phone.getName()).get(0));
		return phone;
	}

	public static String unique() {
		return UUID.randomUUID().toString().substring(0, 8);
	}

	/**
	 * Runs SQL on the test database, as the PBX core or an inspection does; returns the first
	 * column of the rows of a query, else the update count.
	 */
	public static List<Object> sql(String sql, Object... params) throws Exception {
		try (Connection con = DriverManager.getConnection(TestStart.database(), "postgres", "");
				PreparedStatement stmt = con.prepareStatement(sql)) {
			for (int i = 0; i < params.length; i++) {
				stmt.setObject(i + 1, params[i]);
			}
			List<Object> values = new ArrayList<>();
			if (stmt.execute()) {
				try (ResultSet rs = stmt.getResultSet()) {
					while (rs.next()) {
						values.add(rs.getObject(1));
					}
				}
			} else {
				values.add(stmt.getUpdateCount());
			}
			return values;
		}
	}
}
