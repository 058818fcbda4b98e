package com.sollevel.data;

import com.sollevel.sqmfilters.ConnectionStatusCondition;
import com.sollevel.sqmfilters.DirectoryCondition;
import com.sollevel.sqmfilters.EqualsCondition;
import com.sollevel.sqmfilters.FalseFilterCondition;
import com.sollevel.sqmfilters.FilterCondition;
import com.sollevel.sqmfilters.FilterRule;
import com.sollevel.sqmfilters.NativeElementFilter;
import com.sollevel.sqmfilters.RecordFilter;
import com.sollevel.sqmfilters.SqmFilterUtil;

import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Parser for the SQM filters XML
 * This is an example of the XMl format:
 * <?xml version="1.0" encoding="UTF-8"?>
 * <SQMFilters>
 * 		<Records>
 *			<Record type="wifi" collect="true">
 *				<Rules>
 *					<Rule type="replace" visibility="hide" dataSource="user">
 *						<Value>XXXXXXXX</Value>
 *					</Rule>
 *					<Rule type="discard" visibility="hide" dataSource="computer">
 *						<Conditions>
 *							<MediaType value="Wireless Adapter"/>
 *						</Conditions>
 *					</Rule>
 *					<Rule type="replace" visibility="hide" dataSource="user">
 *						<Conditions>
 *							<ConnectionType value="CONNECTED"/>
 *						</Conditions>
 *						<Value>Above is a Sample</Value>
 *					</Rule>
 *				</Rules>
 *				<NativeElements>
 *					<Element xpath="some xpath">
 *						<Rules>
 *							<Rule type="replace" visibility="hide" dataSource="computer">
 *								<Value>XXXXXXXX</Value>
 *							</Rule>
 *						</Rules>
 *					</Element>
 *					<Element xpath="some other xpath">
 *						<Rules>
 *							<Rule type="replace" visibility="hide" dataSource="computer">
 *								<Value>YYYYYYY</Value>
 *							</Rule>
 *						</Rules>
 *					</Element>
 *				</NativeElements>
 *				<CustomElements >
 *					<Element xpath="third xpath">
 *						<Rules>
 *							<Rule type="replace" visibility="hide" dataSource="computer">
 *								<Value>ZZZZZZZZZZZ</Value>
 *							</Rule>
 *						</Rules>
 *					</Element>
 *				</CustomElements>
 * 			</Record>
 * 		</Records>
 * 		<Records>
 *			<Record type="supportcase" collect="true">
 *				<Rules>
 *					<Rule type="replace" visibility="hide" dataSource="user">
 *						<Value>XXXXXXXX</Value>
 *					</Rule>
 *					<Rule type="replace" visibility="hide" dataSource="user">
 *						<Conditions>
 *							<ConnectionType value="CONNECTED"/>
 *						</Conditions>
 *						<Value>Above is a Sample</Value>
 *					</Rule>
 *				</Rules>
 * 			</Record>
 * 		</Records>
 * </SQMFilters>
 */
public class SqmFiltersParser extends XmlConfigParser
{
	/**
	 * Record, rule and native element currently open; later tags attach to these, so a Rule
	 * outside a Record, or a condition outside a Rule, dereferences null.
	 */
	private RecordFilter currentRecord;
	private FilterRule currentRule;
	private NativeElementFilter currentNativeElement;

	public static final PolicyFileName fileInfo =
		new PolicyFileName("SQMFilters", "XML");

	private String lastText;

	/**
	 * Each path lists tag names from the root down to the current tag; isCurrentPath matches the
	 * whole chain, so a Rule under NativeElements never matches rulePath.
	 */
	private final String[] recordPath = new String[]
		{"SQMFilters", "Records", "Record"};

	private final String[] rulePath = new String[]
		{"SQMFilters", "Records", "Record", "Rules", "Rule"};

	private final String[] ruleValuePath = new String[]
		{"SQMFilters", "Records", "Record", "Rules", "Rule", "Value"};

	// Conditions
	private final String[] connectionTypePath = new String[]
		{"SQMFilters", "Records", "Record", "Rules", "Rule", "Conditions", "ConnectionType"};

	private final String[] provisionerTypePath = new String[]
		{"SQMFilters", "Records", "Record", "Rules", "Rule", "Conditions", "ProvisionerType"};

	private final String[] mediaTypePath = new String[]
		{"SQMFilters", "Records", "Record", "Rules", "Rule", "Conditions", "MediaType"};

	private final String[] applicationTypePath = new String[]
		{"SQMFilters", "Records", "Record", "Rules", "Rule", "Conditions", "ApplicationType"};


	private final String[] nativeElementPath = new String[]
		{"SQMFilters", "Records", "Record", "NativeElements", "Element"};

	private final String[] nativeRulePath = new String[]
		{"SQMFilters", "Records", "Record", "NativeElements", "Element", "Rules", "Rule"};

	private final String[] nativeRuleValuePath = new String[]
		{"SQMFilters", "Records", "Record", "NativeElements", "Element", "Rules", "Rule", "Value"};

	private final String[] nativeConnectionTypePath = new String[]
		{"SQMFilters", "Records", "Record", "NativeElements", "Element", "Rules", "Rule",
			"Conditions", "ConnectionType"};

	private final String[] nativeProvisionerTypePath = new String[]
		{"SQMFilters", "Records", "Record", "NativeElements", "Element", "Rules", "Rule",
			"Conditions", "ProvisionerType"};

	private final String[] nativeMediaTypePath = new String[]
		{"SQMFilters", "Records", "Record", "NativeElements", "Element", "Rules", "Rule",
			"Conditions", "MediaType"};

	private final String[] nativeApplicationTypePath = new String[]
		{"SQMFilters", "Records", "Record", "NativeElements", "Element", "Rules", "Rule",
			"Conditions", "ApplicationType"};

	private final String[] customElementPath = new String[]
		{"SQMFilters", "Records", "Record", "CustomElements", "Element", "Rules", "Rule"};

	private final String[] customRuleValuePath = new String[]
		{"SQMFilters", "Records", "Record", "CustomElements", "Element", "Rules", "Rule", "Value"};

	private ArrayList<RecordFilter> filterRecords;

	public SqmFiltersParser()
	{
		super();
		filterRecords = new ArrayList<RecordFilter>();
	}

	/**
	 * Matching ignores case, so "Discard" or "REPLACE" work; any other or missing type gives null,
	 * and the rule is still added with a null type.
	 */
	private SqmFilterUtil.RuleType parseRuleType(String type)
	{
		SqmFilterUtil.RuleType ruleType = null;
		if (type.equalsIgnoreCase(SqmFilterUtil.RuleType.discard.toString())) {
			ruleType = SqmFilterUtil.RuleType.discard;
		} else if (type.equalsIgnoreCase(SqmFilterUtil.RuleType.replace.toString())) {
			ruleType = SqmFilterUtil.RuleType.replace;
		}
		return ruleType;
	}

	// Parse Rule and Native Rule
	// <Rule type="discard" visibility="hide" dataSource="computer">
	private void parseRule(XmlPullParser parser) {
		currentRule = new FilterRule();
		// A missing attribute yields null, which is passed on as is.
		lastText = getAttributeValue(parser, "type");
		currentRule.setType(parseRuleType(lastText));

		lastText = getAttributeValue(parser, "visibility");
		currentRule.setVisibility(lastText);

		lastText = getAttributeValue(parser, "dataSource");
		currentRule.setDataSource(lastText);
	}

	private String getAttributeValue(XmlPullParser parser, String strTag)
	{
		return parser.getAttributeValue(null, strTag);
	}

	/**
	 * After this call getFilterRecords returns null, and parsing again would throw on
	 * filterRecords.add.
	 */
	public void clearFilterRecord() {
		this.filterRecords = null;
	}

	public ArrayList<RecordFilter> getFilterRecords() {
		return this.filterRecords;
	}

	@Override
	protected boolean processXml(XmlPullParser parser)
		throws XmlPullParserException
	{
		// Top-level and native rules share the same condition handling, because both go through
		// currentRule.
		FilterCondition condition;

		switch (parser.getEventType()) {
		case XmlPullParser.START_TAG:
			if (isCurrentPath(recordPath)) {
				// <Record type="wifi" collect="true">
				currentRecord = new RecordFilter();
				// The record is added before its attributes are read, so records stay in document
				// order even if an attribute is missing.
				filterRecords.add(currentRecord);
				lastText = getAttributeValue(parser, "type");
				currentRecord.setType(lastText);
				lastText = getAttributeValue(parser, "collect");
				currentRecord.setCollect(lastText);
			} else if (isCurrentPath(rulePath)) {
				// <Rule type="discard" visibility="hide" dataSource="computer">
					parseRule(parser);
					// Rules are added on their start tag, so the conditions and Value that follow
					// change the object already held by the record.
					currentRecord.addRule(currentRule);
			} else if (isCurrentPath(connectionTypePath) ||
					isCurrentPath(nativeConnectionTypePath)) {
			// <ConnectionType value="CONNECTED"/>
				lastText = getAttributeValue(parser, "value");
				// Each condition tag maps to its own class: ConnectionType to
				// ConnectionStatusCondition, ProvisionerType to DirectoryCondition, MediaType to
				// EqualsCondition and ApplicationType to FalseFilterCondition.
				condition = new ConnectionStatusCondition();
				condition.setConditionValue(lastText);
				currentRule.addConditions(condition);
			} else if (isCurrentPath(provisionerTypePath) ||
					isCurrentPath(nativeProvisionerTypePath)) {
				// <ProvisionerType value="SBR"/>
				lastText = getAttributeValue(parser, "value");
				condition = new DirectoryCondition();
				condition.setConditionValue(lastText);
				currentRule.addConditions(condition);
			} else if (isCurrentPath(mediaTypePath) ||
					isCurrentPath(nativeMediaTypePath)) {
				// <MediaType value="Wireless Adapter"/>
				lastText = getAttributeValue(parser, "value");
				condition = new EqualsCondition();
				condition.setConditionValue(lastText);
				currentRule.addConditions(condition);
			} else if (isCurrentPath(applicationTypePath) ||
					isCurrentPath(nativeApplicationTypePath)) {
				// <ApplicationType value="SUPPORT_CASE"/>
				lastText = getAttributeValue(parser, "value");
				condition = new FalseFilterCondition();
				condition.setConditionValue(lastText);
				currentRule.addConditions(condition);
			} else if (isCurrentPath(nativeElementPath)) {
				// <Element xpath="some xpath">
				currentNativeElement = new NativeElementFilter();
				// Following rules go to this element until the next Element tag replaces it.
				currentRecord.addNativeElements(currentNativeElement);
				lastText = getAttributeValue(parser, "xpath");
				currentNativeElement.setXpath(lastText);
			} else if (isCurrentPath(nativeRulePath)) {
				// <Rule type="discard" visibility="hide" dataSource="computer">
				parseRule(parser);
				currentNativeElement.addRule(currentRule);
			} else if (isCurrentPath(customElementPath)) {
				// custom elements are not handled
			} else if (isCurrentPath(customRuleValuePath)) {
				// custom element values are not handled
			}
			break;

		case XmlPullParser.END_TAG:
			// Text is only complete at the end tag, so Value is read here rather than at its
			// start.
			if (isCurrentPath(ruleValuePath) || isCurrentPath(nativeRuleValuePath)) {
				//  <Value>XXXXXXXX</Value>
				lastText = getText();
				currentRule.setValue(lastText);
			}
			break;
		}

		// Always true, so parsing goes on through every event.
		return true;
	}
}
