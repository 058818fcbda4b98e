/*
 * Turns a CMPolicy document's Policy blocks into per-network rules and session-timeout settings. A
 * Policy start tag clears the current rule. A Network.Name end tag inside a Condition whose
 * Operator is "InList" creates a rule, stores it by name and makes it current. Later Method and
 * Parameter elements in the same Policy apply to that rule. Session-timeout actions and parameters
 * go to the shared SessionLimitController instead. The Criteria section must come before the
 * ActionList for its actions to reach the rule, and reset empties the rules and turns the timeout
 * flags off.
 */
package com.sollevel.data;

import android.content.Context;

import com.sollevel.cmpolicy.SessionLimitController;

import java.util.HashMap;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class CMPolicyXmlParser extends XmlConfigParser
{

    public static final PolicyFileName policyFileName = new PolicyFileName("CMPolicy", "XML");
        

    /**
     * Rule for one network name, created when its Network.Name is parsed; it keeps the name and
     * the DoNotShow flag.
     */
    public class NetworkRule
    {
        private String name;
        private boolean doNotShow = false;

        public NetworkRule(String name)
        {
            this.name = name;
        }

        public void setAnnotation(String annotation) { }

        public void setDoNotShow(boolean doNotShow)
        {
            this.doNotShow = doNotShow;
        }

        public boolean getDoNoShow()
        {
            return this.doNotShow;
        }

        public void setDisableAutoConnect(boolean disableAutoConnect) { }

        public void setDisableOthers(boolean disableOthers) { }

        public void setRenamedNetwork(String renamed) { }

        public void setShowAsDisabled(boolean showAsDisabled) { }

        public void setSortToTop(boolean sortToTop) { }
    }

    private final String[] policyPath = {"CMPolicy", "Policy"};
    private final String[] eventPath = {"CMPolicy", "Policy", "Event"};
    private final String[] criteriaPath = {"CMPolicy", "Policy", "Criteria", "Condition"};
    private final String[] networkNamePath = {"CMPolicy", "Policy", "Criteria", "Condition", "Network.Name"};
    private final String[] actionMethodPath = {"CMPolicy", "Policy", "ActionList", "Method"};
    private final String[] parameterPath = {"CMPolicy", "Policy", "ActionList", "Method", "Parameter"};

    /**
     * These start as "" and hold the attributes of the most recent Condition, Method and Parameter
     * elements, read later when end tags are handled.
     */
    private String operator = "", actionName = "", parameterName = "";
    private String sessionTimeout;    
    private String warnBefore;
    private String warningMessageId;
    private boolean timeoutEnabled =false;
    private boolean warnTimeout;

    private NetworkRule currentRule;

    /**
     * Keyed by network name, so a second rule for the same name replaces the first.
     */
    private HashMap<String, NetworkRule> rulesByNetwork = new HashMap<String, CMPolicyXmlParser.NetworkRule>();
    private SessionLimitController cmPolicyManager;

    /**
     * The parser writes its timeout settings into the controller from
     * SessionLimitController.getInstance rather than keeping them itself.
     */
    public CMPolicyXmlParser(Context context) {
        cmPolicyManager = SessionLimitController.getInstance(context);
    }
    
    /**
     * Returns null for a network with no InList rule.
     */
    NetworkRule getRule(String network)
    {
        return rulesByNetwork.get(network);
    }

    @Override
    protected boolean processXml(XmlPullParser xml) throws XmlPullParserException
    {
        switch (xml.getEventType())
        {
            case XmlPullParser.START_TAG:
                if (isCurrentPath(policyPath))
                {
                    // Clearing here keeps a policy with no InList network condition from adding
                    // actions to the previous policy's rule.
                    currentRule = null;
                }
                else if (isCurrentPath(criteriaPath))
                {
                    operator = xml.getAttributeValue(null, "Operator");
                }
                else if (isCurrentPath(actionMethodPath))
                {
                    actionName = xml.getAttributeValue(null, "Name");
                    
                    // Display actions mark a rule only when this Policy has already named a
                    // network.
                    if(null != currentRule)
                    {
                    	if(actionName.equals("SortToTop"))
                    	{
                    		currentRule.setSortToTop(true);
                    	}
                    	else if(actionName.equals("DoNotShow"))
                    	{
                    		currentRule.setDoNotShow(true);
                    	}
                    	else if(actionName.equals("DisableAutoConnect"))
                    	{
                    		currentRule.setDisableAutoConnect(true);
                    	}
                    	else if(actionName.equals("ShowAsDisabled"))
                    	{
                    		currentRule.setShowAsDisabled(true);
                    	}
                    	else if(actionName.equals("DisableAllOtherConnections"))
                    	{
                    		currentRule.setDisableOthers(true);
                    	}
                    }
                    
                    // Timeout actions are checked whether or not a rule is current.
                    // WarnSessionTimeout sets enabled and warn to true, and
                    // WarnDisconnectSessionTimeout sets enabled true and warn false. Any other
                    // name breaks out so the controller is left unchanged.
                    if(actionName.equals("WarnSessionTimeout")) {
                        timeoutEnabled = true;
                        warnTimeout = true;
                    } else if (actionName.equals("WarnDisconnectSessionTimeout")) {
                        timeoutEnabled = true;
                        warnTimeout = false;
                    } else {
                        break;
                    }
                    cmPolicyManager.setTimeoutEnabled(timeoutEnabled);
                    cmPolicyManager.setWarntimeout(warnTimeout);
                }
                else if (isCurrentPath(parameterPath))
                {
                    parameterName = xml.getAttributeValue(null, "Name");
                }
                break;

            case XmlPullParser.END_TAG:
                if (isCurrentPath(eventPath))
                {
                    getText();
                }
                else if (isCurrentPath(networkNamePath) && operator.equals("InList"))
                {
                    // The element text becomes the rule's name and the rule becomes current for
                    // the actions that follow in this Policy.
                    String wifiName = getText();
                    currentRule = new NetworkRule(wifiName);

                    rulesByNetwork.put(currentRule.name, currentRule);
                }
                else if (isCurrentPath(parameterPath))
                {
                    String value = getText();
                    // With a current rule, only the Rename/NetworkName and Annotate/Annotation
                    // pairs are applied. Without one, the parameter name alone picks the
                    // controller setting, whatever the method was. For example, Parameter
                    // Name="WarnBefore" with text "5" calls setWarnbefore("5").
                    if (currentRule != null)
                    {
                        if (actionName.equals("Rename") && parameterName.equals("NetworkName"))
                        {
                            currentRule.setRenamedNetwork(value);
                        }
                        else if (actionName.equals("Annotate") && parameterName.equals("Annotation"))
                        {
                            currentRule.setAnnotation(value);
                        }
                    } 
                    else if (parameterName.equals("SessionTimeout"))
                    {
                        sessionTimeout = value;
                        cmPolicyManager.setSessionTimeout(sessionTimeout);
                    }else if (parameterName.equals("WarnBefore"))
                    {
                        warnBefore = value;
                        cmPolicyManager.setWarnbefore(warnBefore);
                    }
                    else if (parameterName.equals("UserMessage"))
                    {
                        warningMessageId = value;
                        cmPolicyManager.setWarningMessageId(warningMessageId);
                    }
                }

                break;
        }

        return true;
    }
    
    /**
     * Only the rule map and the two timeout flags are reset; the controller's timeout, warn-before
     * and message values keep their last settings.
     */
    public void reset()
    {
        if (rulesByNetwork != null)
        {
        	rulesByNetwork.clear();
        }
        
        cmPolicyManager.setTimeoutEnabled(false);
        cmPolicyManager.setWarntimeout(false);
    }
}
