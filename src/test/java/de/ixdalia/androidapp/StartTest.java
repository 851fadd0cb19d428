package de.ixdalia.androidapp;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

	@Test
	public void splashOpensTheShelfOfTheGermanBooksThenTheEnglishTabShowsTheEnglishOnes() {
		final AppHost host = AppHost.start();
		host.until(() -> host.current instanceof ASMCBookShelfActivity && !host.shelf().isEmpty());
		assertEquals(Arrays.asList("ASMC Demo-Katalog", "ASMC Werkzeugkatalog", "ASMC Premium-Handbuch"), host.shelf());

		host.tap("btn_english");
		assertEquals(Arrays.asList("ASMC Tool Catalogue", "ASMC Product Video"), host.shelf());
	}
}
