/*
 * Checks that DatabaseHelper finds a remembered account by identyId, overwrites its fields on
 * update and forgets it on delete, using a database in the Robolectric application.
 */
package com.valdavel.doctorQH.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;

/** The accounts LoginActivity remembers: identy_db.user_entry. */
@RunWith(RobolectricTestRunner.class)
public class DatabaseHelperTest {

	@Test
	public void remembersUpdatesAndForgetsAnAccount() {
		DatabaseHelper db = new DatabaseHelper(RuntimeEnvironment.getApplication());
		Personal p = new Personal();
		p.identyId = "5001";
		p.name = "张三";
		p.age = 30;
		db.insertUser(p);
		assertTrue(db.hasUser("5001"));
		assertFalse(db.hasUser("5002"));

		p.name = "李四";
		db.updateUser(p);
		ArrayList<Personal> all = db.selectUser();
		// A single row after both insert and update shows that updateUser changed the existing
		// entry for this identyId instead of adding a second one.
		assertEquals(1, all.size());
		assertEquals("李四", all.get(0).name);
		assertEquals(30, all.get(0).age);

		db.deleteUser("5001");
		assertFalse(db.hasUser("5001"));
	}
}
