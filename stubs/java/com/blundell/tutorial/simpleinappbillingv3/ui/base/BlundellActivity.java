// Stands in for BlundellActivity of the "simple in-app billing v3" tutorial code: the base of the shelf
// activities. It is the project's BaseActivity and adds nothing to it.
package com.blundell.tutorial.simpleinappbillingv3.ui.base;

import com.lanteria.eduapp.activities.BaseActivity;

public class BlundellActivity extends BaseActivity {
}
