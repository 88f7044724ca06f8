package com.landavo.base.v5.activity.payment;

import com.landavo.base.v5.activity.legal.PrivatePolicyActivity;

/**
 * The terms and conditions page: a web page screen like the privacy policy's.
 */
public class TermsAndConditionsActivity extends PrivatePolicyActivity {
}
