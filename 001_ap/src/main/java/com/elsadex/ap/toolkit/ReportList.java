package com.elsadex.ap.toolkit;

import com.elsadex.ap.util.logging.Logging;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * A list of Reporters. Various methods can match metric ids, labels, etc.
 * 
 */
public class ReportList extends ArrayList {
	
	public String activeMethod;
	
	/**
	 * Remove all Reporters whose comment does not start with the given signature.
	 *
	 * @param signature required start of the comment
	 */
	public void matchSignature(String signature) {
		Iterator it = iterator();
		while (it.hasNext()) {
			Reporter report = (Reporter)(it.next());
			if (!report.getComment().startsWith(signature)) {
				it.remove();
			}
		}
	}
	
	/**
	 * Change the value of a field where this was passed in by value (ie <FIELD>), for example
	 * a metric ID change
	 * 
	 * @param oldVal old value in string form
	 * @param newVal new value in string form
	 */
	public void changeFieldValue(String oldVal, String newVal) {
		String savedMethod = activeMethod;
		activeMethod = "changeFieldValue";
		Iterator it = iterator();
		while (it.hasNext()) {
			Reporter report = (Reporter)(it.next());
			ReportRawProperties props = report.getRawProperties();
			if (props.changeFieldByValue(oldVal, newVal)) {
				Logging.debug ("Changed reporter " + report.toString());
			}
		}
		activeMethod = savedMethod;
	}
	
	/**
	 * Change the value of a field where this was passed in by name (ie <FIELD> <\FIELD>),
	 * for example a metric label.
	 * 
	 * @param keyVal name of the field
	 * @param newVal new value in string form
	 */
	public void changeFieldByName(String keyVal, String newVal) {
		String savedMethod = activeMethod;
		activeMethod = "changeFieldByName";
		Iterator it = iterator();
		while (it.hasNext()) {
			Reporter report = (Reporter)(it.next());
			ReportRawProperties props = report.getRawProperties();
			if (props.changeFieldByName(keyVal, newVal)) {
				Logging.debug ("Changed reporter " + report.toString());
			}
		}
		activeMethod = savedMethod;
	}
	
	/**
	 * Change the metric ID in Reporters.
	 * 
	 * @param strOld old metric ID
	 * @param strNew new metric ID
	 */
	public void changeMetricID(String strOld, String strNew) {
		String savedMethod = activeMethod;
		activeMethod = "changeMetricID";
		long oldId = Long.parseLong(strOld);
		long newId = Long.parseLong(strNew);
		Iterator it = iterator();
		while (it.hasNext()) {
			Reporter report = (Reporter)(it.next());
			Logging.debug ("Examining reporter " + report.toString());
			ReportRawProperties props = report.getRawProperties();
			ArrayList metList = props.getMetricsByID(oldId);
			for (int i = 0; i < metList.size(); i++) {
				ReportMetric met = (ReportMetric)metList.get(i);
				met.setMetricID(oldId, newId);
			}
		}
		activeMethod = savedMethod;
	}
	
	/**
	 * Change the metric label in Reporters.
	 * 
	 * @param strId metric ID of metric to change
	 * @param strNew new label
	 */
	public void changeMetricLabel(String strId, String strNew) {
		String savedMethod = activeMethod;
		activeMethod = "changeMetricLabel";
		long metId = Long.parseLong(strId);
		Iterator it = iterator();
		while (it.hasNext()) {
			Reporter report = (Reporter)(it.next());
			ReportRawProperties props = report.getRawProperties();
			ArrayList metList = props.getMetricsByID(metId);
			for (int i = 0; i < metList.size(); i++) {
				ReportMetric met = (ReportMetric)metList.get(i);
				met.setLabel(strNew);
				Logging.debug ("Changed metric label " + strId + " in reporter " + report.toString());
			}
		}
		activeMethod = savedMethod;
	}
}
