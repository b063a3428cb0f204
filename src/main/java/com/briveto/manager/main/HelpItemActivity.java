/*
 * Shows the question and answer of the help item the help list stored on the shared manager.
 */
package com.briveto.manager.main;

import android.widget.TextView;

import com.briveto.manager.BMActivity;
import com.briveto.manager.BMManager;
import com.briveto.manager.R;
import com.briveto.manager.data.HelpItem;

public class HelpItemActivity extends BMActivity
{
	private TextView mQuestionLabel;
	private TextView mAnswerLabel;
	
	@Override
	protected void viewDidLoad()
	{
		super.viewDidLoad();

		mQuestionLabel = (TextView) findViewById(R.id.question_label);
		mAnswerLabel = (TextView) findViewById(R.id.answer_label);

		// Reads the item once at load and expects it to be set first, as a selection in the help
		// list does.
		HelpItem helpItem = BMManager.shared().getCurrentHelpItem();
		mQuestionLabel.setText(helpItem.getQuestion());
		mAnswerLabel.setText(helpItem.getAnswer());
	}
}
