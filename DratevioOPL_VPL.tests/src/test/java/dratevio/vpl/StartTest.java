package dratevio.vpl;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.osgi.framework.Bundle;

public class StartTest {
	@Test
	public void bundleIsActive() {
		assertEquals(Bundle.ACTIVE, Activator.getDefault().getBundle().getState());
	}
}
