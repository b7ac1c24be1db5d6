/*
 * Calls TestWXPay.getOneceStr a thousand times and requires every returned string to differ; any
 * repeat would leave the set smaller than 1000.
 */
package com.valdavel.doctorQH.activity;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashSet;
import java.util.Set;

/** The WeChat pay trial screen's order numbers. */
@RunWith(RobolectricTestRunner.class)
public class TestWXPayTest {

	@Test
	public void orderNumbersDoNotRepeat() {
		Set<String> orders = new HashSet<>();
		for (int i = 0; i < 1000; i++) orders.add(TestWXPay.getOneceStr());
		assertEquals(1000, orders.size());
	}
}
