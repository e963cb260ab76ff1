/*
 * Runs the sign-up screen: the user fills text boxes and number and option pickers, the form is
 * checked, a Firebase Authentication account is created, and then local users and measurement
 * records are copied to the Realtime Database. After sign-up succeeds, three single-read listeners
 * run as a chain. The first writes each local user under Family/<uid>. The second writes the new
 * user's profile under Users/<uid> and adds it to the local user manager. The third reads
 * Family/<uid> back, writes each matching record under BP_History and opens the main screen. The
 * pickers pass their choices to the listeners through shared fields (profile_height,
 * profile_weight, mUserinfo.Sex).
 */
package com.midarel.bp.Login_JoinUs;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.qqtheme.framework.picker.NumberPicker;
import cn.qqtheme.framework.picker.OptionPicker;

import com.midarel.bp.AppContext;
import com.midarel.bp.R;
import com.midarel.bp.model.UserInfo;
import com.midarel.bp.ui.LoadingDialog;
import com.midarel.bp.ui.MainFragmentActivity;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.lidroid.xutils.ViewUtils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class JoinUsActivity extends Activity implements View.OnClickListener {
	EditText edtEmail,edtPassword,edtUsername,edtCity,edtContactNo;
	TextView edtHeight,edtWeight,edtGender;
	Button btnJoinUs;
	RelativeLayout btnLogin;
	ImageView btnback;
	TextView btnTermsofUse,btnPrivacyPolicy;
	CheckBox cbPrivacyPolicy;
	LoadingDialog loadingDialog;
	/**
	 * Filled from the form on each Join tap and read later by the listeners, so the listeners see
	 * the values from the latest tap.
	 */
	String Email,Password,Username,Gender,Height,Weight,City,ContactNo;
	String emailPatternjoinUs = "[a-zA-Z0-9._-]+@([a-zA-Z0-9-]+\\.)+[a-zA-Z]+";
	private String[] array_sex;
	/**
	 * Starting values for the pickers. profile_height is written to the database even if the
	 * height picker is never opened, so 175 is sent by default.
	 */
	private int profile_height = 175;
	private int profile_weight = 60;
	private DatabaseReference mDatabase;
	/**
	 * The listener fields are read only when a callback runs, so the order in which onCreate
	 * assigns them does not matter, as long as onCreate finishes before Join is tapped.
	 */
	ValueEventListener postListener,postListenerMainUser,postListenerHistory,postListnerHistoryFamilyMembers;
	private FirebaseAuth mAuth;
	/**
	 * Stays empty until account creation succeeds. Every database path in the listeners is built
	 * from it.
	 */
	String UserID = "";
	/**
	 * Collects the sex index from the option picker before sign-up; the other fields are filled in
	 * postListenerMainUser.
	 */
	private UserInfo mUserinfo;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_joinus);
     	ViewUtils.inject(this);
		findViews();
		loadingDialog  = new LoadingDialog(JoinUsActivity.this);
		mAuth = FirebaseAuth.getInstance();
		mUserinfo = new UserInfo();
		mDatabase = FirebaseDatabase.getInstance().getReference();
         // The order of this array decides the index stored in mUserinfo.Sex, while the label text
         // itself is sent as Gender.
         array_sex = getResources().getStringArray(R.array.user_info_sex_opt);

		postListenerMainUser = new ValueEventListener() {
			@Override
			public void onDataChange(DataSnapshot dataSnapshot) {
				// This reference is Users/<uid>, because the listener is attached to that path, so
				// the child writes below land under the new user.
				DatabaseReference DB_User = dataSnapshot.getRef();

				mUserinfo.Email = Email;
				mUserinfo.Height = profile_height;
				mUserinfo.Weight = profile_weight;
				mUserinfo.Name = Username;
				mUserinfo.Phone = ContactNo;
				// Birthday, Index and Selected get fixed values rather than form input.
				mUserinfo.Birthday = "02/05/2005";
				mUserinfo.Index = 1;
				mUserinfo.Selected = 1;
				// AddUser runs before the User_ID and Index writes below, which count queryNew()
				// at that point.
				AppContext.getInstance().getUserManage().AddUser(mUserinfo);
				DB_User.child("UserName").setValue(Username);
				DB_User.child("Email_ID").setValue(Email);
				DB_User.child("Gender").setValue(Gender);
				DB_User.child("ContactNo").setValue(ContactNo);
				// Strips the unit the weight picker adds, so "72 kg" is stored as "72".
				DB_User.child("Weight").setValue(Weight.replaceAll(" kg",""));
				// Height comes from the picker field, not from the "cm" text.
				DB_User.child("Height").setValue(String.valueOf(profile_height));
				DB_User.child("City").setValue(City);
				DB_User.child("GDPR").setValue("YES");
				// Gives a key such as "<uid>_3" when queryNew() returns three users. The number
				// after the underscore is what the history listener matches on.
				DB_User.child("User_ID").setValue(UserID.concat("_").concat(String.valueOf(AppContext.getInstance().getUserManage().queryNew().size())));
				DB_User.child("Index").setValue(String.valueOf(AppContext.getInstance().getUserManage().queryNew().size()));

				// Third and last step of the chain: reads the Family entries back so that records
				// can be filed under each member's User_ID.
				mDatabase.child("Family").child(UserID).addListenerForSingleValueEvent(postListnerHistoryFamilyMembers);

			}

			@Override
			public void onCancelled(DatabaseError databaseError) {
				loadingDialog.dismiss();
				Toast.makeText(JoinUsActivity.this, databaseError.getMessage(), Toast.LENGTH_SHORT).show();
			}
		};


		// For each Family child and each local record, it copies the record when the child's
		// User_ID suffix equals the record's Index. It then always ends sign-up.
		postListnerHistoryFamilyMembers = new ValueEventListener() {
			@Override
			public void onDataChange(DataSnapshot dataSnapshot) {
				// A record is copied once for each matching child. For example, children ending in
				// _1 and _2 and records with Index 1, 1 and 2 give two entries under the first
				// child and one under the second.
				for (DataSnapshot postSnapshot: dataSnapshot.getChildren()) {
					for(int i=0;i<AppContext.getInstance().getRecordManage().query().size();i++){
						// Takes the piece after the first underscore. For example, "…_2" gives 2.
						// Each child's User_ID therefore needs a number in that position.
						if(Integer.parseInt(postSnapshot.child("User_ID").getValue().toString().split("_")[1]) == AppContext.getInstance().getRecordManage().query().get(i).Index) {

							Date dt = new Date(AppContext.getInstance().getRecordManage().query().get(i).DateTime );
							// Gives text like "05 Mar 2021 14:30:15", with the month name in
							// English whatever the device's language, as the login reads it.
							SimpleDateFormat fmt = new SimpleDateFormat("dd MMM yyyy HH:mm:ss", Locale.ENGLISH); // 24 hours(HH) or Hours (hh) ,
							String dateInString = fmt.format(dt);

							// push() only supplies a unique key here; the data is written under
							// BP_History, not under the Family child.
							String GenerateId = postSnapshot.getRef().push().getKey();

							// Each field is a separate setValue under BP_History/<uid>/<member
							// User_ID>/<generated key>, and every value is stored as a string.
							mDatabase.child("BP_History").child(UserID).child(postSnapshot.child("User_ID").getValue().toString()).child(GenerateId).child("User_ID").setValue(postSnapshot.child("User_ID").getValue().toString());
							mDatabase.child("BP_History").child(UserID).child(postSnapshot.child("User_ID").getValue().toString()).child(GenerateId).child("dateTime").setValue(dateInString);
							mDatabase.child("BP_History").child(UserID).child(postSnapshot.child("User_ID").getValue().toString()).child(GenerateId).child("Sys").setValue(String.valueOf(AppContext.getInstance().getRecordManage().query().get(i).Sys));
							mDatabase.child("BP_History").child(UserID).child(postSnapshot.child("User_ID").getValue().toString()).child(GenerateId).child("Dia").setValue(String.valueOf(AppContext.getInstance().getRecordManage().query().get(i).Dia));
							mDatabase.child("BP_History").child(UserID).child(postSnapshot.child("User_ID").getValue().toString()).child(GenerateId).child("Pulse").setValue(String.valueOf(AppContext.getInstance().getRecordManage().query().get(i).Pulse));
							mDatabase.child("BP_History").child(UserID).child(postSnapshot.child("User_ID").getValue().toString()).child(GenerateId).child("lhb").setValue(String.valueOf(AppContext.getInstance().getRecordManage().query().get(i).Ihb));

						}
					}

			}

				// Runs after the loop whether or not any record matched. A failed sign-up or a
				// cancelled read dismisses the loading dialog instead, with a message.
				loadingDialog.dismiss();
				// setValue calls are queued and do not wait for the server, so the screen moves on
				// before the uploads are confirmed.
				Intent mainAct = new Intent(JoinUsActivity.this, MainFragmentActivity.class);
				startActivity(mainAct);
				finish();
		}

		@Override
		public void onCancelled(DatabaseError databaseError) {
			loadingDialog.dismiss();
			Toast.makeText(JoinUsActivity.this, databaseError.getMessage(), Toast.LENGTH_SHORT).show();
		}
	};




// POST Users
		postListener = new ValueEventListener() {
			@Override
			public void onDataChange(DataSnapshot dataSnapshot) {
				DatabaseReference DB_Group = dataSnapshot.getRef();

				AppContext.getInstance().getUserManage().queryNew().size();
				for(int i=0;i<AppContext.getInstance().getUserManage().queryNew().size();i++) {
					SimpleDateFormat fmt = new SimpleDateFormat("ddMMyyyyhhmmss");
					String dateString = fmt.format(new Date());
					// The key is the current time as day, month, year, hour, minute and second
					// digits, followed by "_" and the user's Index. The Index suffix keeps keys
					// apart when several users are written in the same second.
					dateString = dateString.concat("_").concat(String.valueOf(AppContext.getInstance().getUserManage().query().get(i).Index));

					DB_Group.child(dateString).child("UserName").setValue(AppContext.getInstance().getUserManage().query().get(i).Name);
					DB_Group.child(dateString).child("Email_ID").setValue(AppContext.getInstance().getUserManage().query().get(i).Email);
					// Sex index 0 is written as "Female" and any other value as "Male".
					if(AppContext.getInstance().getUserManage().query().get(i).Sex == 0){
						DB_Group.child(dateString).child("Gender").setValue("Female");
					} else {
						DB_Group.child(dateString).child("Gender").setValue("Male");
					}

					// Contact number and city come from the form and are written for every local
					// user, not taken from each user's stored data.
					DB_Group.child(dateString).child("ContactNo").setValue(ContactNo);
					DB_Group.child(dateString).child("Weight").setValue(String.valueOf(AppContext.getInstance().getUserManage().query().get(i).Weight));
					DB_Group.child(dateString).child("Height").setValue(String.valueOf(AppContext.getInstance().getUserManage().query().get(i).Height));
					DB_Group.child(dateString).child("Birthday").setValue(AppContext.getInstance().getUserManage().query().get(i).Birthday);
                    DB_Group.child(dateString).child("City").setValue(City);
					DB_Group.child(dateString).child("GDPR").setValue("YES");
					// User_ID repeats the child key, which gives the history listener the Index
					// after the underscore.
					DB_Group.child(dateString).child("User_ID").setValue(dateString);
					DB_Group.child(dateString).child("Index").setValue(String.valueOf(AppContext.getInstance().getUserManage().query().get(i).Index));

				}

				mDatabase.child("Users").child(UserID).addListenerForSingleValueEvent(
								postListenerMainUser);
			}

			@Override
			public void onCancelled(DatabaseError databaseError) {
				// Getting Post failed, log a message
				Log.w("Constraints", "loadPost:onCancelled", databaseError.toException());
				loadingDialog.dismiss();
				Toast.makeText(JoinUsActivity.this, databaseError.getMessage(), Toast.LENGTH_SHORT).show();
			}
		};


	}
	/**
	 * Binds the form views by id and makes this activity the click handler of the eight controls
	 * that onClick dispatches on. The checkbox gets no listener; it is only read when Join is
	 * tapped.
	 */
	private void findViews() {

		edtEmail = (EditText) findViewById(R.id.edt_email);
		edtPassword = (EditText) findViewById(R.id.edt_password);
		edtUsername = (EditText) findViewById(R.id.edt_username);
		edtGender = (TextView) findViewById(R.id.edt_gender);
		edtHeight = (TextView) findViewById(R.id.edt_height);
		edtWeight = (TextView) findViewById(R.id.edt_weight);
		edtCity = (EditText) findViewById(R.id.edt_city);
		edtContactNo = (EditText) findViewById(R.id.edt_phone);
		btnJoinUs = (Button) findViewById(R.id.btn_joinus);
		cbPrivacyPolicy = (CheckBox)findViewById(R.id.cbPrivacyPolicy);
		btnLogin = (RelativeLayout) findViewById(R.id.btn_Login);
		btnback = (ImageView) findViewById(R.id.btnBack);
		btnPrivacyPolicy = (TextView)findViewById(R.id.btn_privacyPolicy);
		btnTermsofUse = (TextView)findViewById(R.id.btn_userAgreement);
		edtWeight.setOnClickListener(this);
       edtHeight.setOnClickListener(this);
	   edtGender.setOnClickListener(this);
		btnJoinUs.setOnClickListener(this);
		btnLogin.setOnClickListener(this);
		btnback.setOnClickListener(this);
		btnTermsofUse.setOnClickListener(this);
		btnPrivacyPolicy.setOnClickListener(this);
	}
	/**
	 * Opens a whole-number picker from 10 to 299 in steps of 1, starting on the last chosen
	 * weight. A pick updates profile_weight and shows it with " kg", which the upload removes
	 * again.
	 */
	public void onSelectWeightPicker() {
		NumberPicker picker = new NumberPicker(this);
		picker.setWidth(picker.getScreenWidthPixels());

		picker.setCycleDisable(false);
		picker.setDividerVisible(true);
		picker.setOffset(3);//偏移量
		picker.setRange(10, 299, 1);//数字范围
		picker.setSelectedItem(profile_weight);
		picker.setLabel(getString(R.string.user_info_weight_unit));
		picker.setTextSize(16);
		picker.setSubmitTextSize(16);
		picker.setCancelTextSize(16);
		picker.setOnNumberPickListener(new NumberPicker.OnNumberPickListener() {
			@Override
			public void onNumberPicked(int index, Number item) {
				profile_weight = item.intValue();
				edtWeight.setText(profile_weight + " kg");
			}
		});
		picker.show();
	}
	/**
	 * Unlike the weight picker, this one keeps the library's default look and sizes.
	 */
	public void onSelectHeightPicker() {
		NumberPicker picker = new NumberPicker(this);
		// Allowed heights are 100 to 250 cm, as on the profile screen. The picker opens on the
		// last chosen value, 175 at first.
		picker.setRange(100, 250, 1);
		picker.setSelectedItem(profile_height);
		picker.setLabel(getString(R.string.user_info_height_unit));
		picker.setOnNumberPickListener(new NumberPicker.OnNumberPickListener() {
			@Override
			public void onNumberPicked(int index, Number item) {
				// Only profile_height is uploaded; the "cm" text is display only.
				profile_height = item.intValue();
				edtHeight.setText(profile_height + " cm");
			}
		});
		picker.show();
	}
	public void onSelectSexPicker() {

		OptionPicker picker = new OptionPicker(this, array_sex);


		picker.setCanceledOnTouchOutside(true);
		picker.setDividerRatio(0.0F);
		picker.setDividerVisible(true);
		// Opens on the second entry of array_sex. Choosing it still needs a confirm before Gender
		// text is set.
		picker.setSelectedIndex(1);
		picker.setCycleDisable(true);
		picker.setTextSize(16);
		picker.setSubmitTextSize(16);
		picker.setCancelTextSize(16);
		picker.setOnOptionPickListener(new OptionPicker.OnOptionPickListener() {
			@Override
			public void onOptionPicked(int index, String item) {
				edtGender.setText(array_sex[index]);
				// The index is kept on the shared mUserinfo, which postListenerMainUser later adds
				// to the user manager.
				mUserinfo.Sex = index;
			}
		});
		picker.show();
	}
	/**
	 * Checks the fields in a fixed order. The first failure shows an error or toast and stops, so
	 * nothing is sent. Height is not checked and falls back to profile_height. Only when every
	 * check passes and the checkbox is ticked does the account creation start.
	 */
	public void CreateUserandSaveData(){
			Email = edtEmail.getText().toString().trim();
			Password = edtPassword.getText().toString().trim();
			Username = edtUsername.getText().toString().trim();
			Gender = edtGender.getText().toString().trim();
			Height = edtHeight.getText().toString().trim();
			Weight = edtWeight.getText().toString().trim();
			City = edtCity.getText().toString().trim();
			ContactNo = edtContactNo.getText().toString().trim();

			if (Username.isEmpty()) {
				edtUsername.setError("Please Enter Username");
				edtUsername.requestFocus();
			} else if (Email.isEmpty()) {
				edtEmail.setError("Please Enter Email Address");
				edtEmail.requestFocus();
			} else if (!Email.matches(emailPatternjoinUs)) {
				edtEmail.setError("Please Enter Valid Email Address");
				edtEmail.requestFocus();
			} else if (Password.isEmpty()) {
				edtPassword.setError("Please Enter Password");
				edtPassword.requestFocus();
			}else if (Password.length() < 8) {
				edtPassword.setError("Password must contain at least 8 characters");
				edtPassword.requestFocus();
			}else if (ContactNo.isEmpty()) {
				edtContactNo.setError("Please Enter Contact No");
				edtContactNo.requestFocus();
			} else if (ContactNo.length() != 10) {
				edtContactNo.setError("Please Enter valid Contact No");
				edtContactNo.requestFocus();
			} else if (Gender.isEmpty()) {
				Toast.makeText(JoinUsActivity.this, "Please Select Gender", Toast.LENGTH_LONG).show();
			} else if (Weight.isEmpty()) {
				Toast.makeText(JoinUsActivity.this, "Please Select Weight", Toast.LENGTH_LONG).show();
			} else if (City.isEmpty()) {
				edtCity.setError("Please Enter City");
			} else if (cbPrivacyPolicy.isChecked()) {

				// Each end of the chain dismisses this dialog: the failure branch below, any
				// onCancelled, or the final history listener.
				loadingDialog.show();
			mAuth.createUserWithEmailAndPassword(Email, Password)
					.addOnCompleteListener(this, new OnCompleteListener<AuthResult>() {
						@Override
						public void onComplete(Task<AuthResult> task) {
							if (task.isSuccessful()) {
								// Account created, upload the family members of the new user

								Log.d("Constraints", "createUserWithEmail:success");
								FirebaseUser user = mAuth.getCurrentUser();
								// Set before the first read so all three listeners build their
								// paths under this account.
								UserID = user.getUid();
									// Starts the chain. postListener writes back into this same
									// Family/<uid> location through the snapshot's reference.
									mDatabase.child("Family").child(user.getUid()).addListenerForSingleValueEvent(
											postListener);
							} else {
								loadingDialog.dismiss();
								// If account creation fails, display a message to the user.
								Log.w("Constraints", "createUserWithEmail:failure", task.getException());
								Toast.makeText(JoinUsActivity.this, "Authentication failed.",
										Toast.LENGTH_SHORT).show();
							}
						}
					});
			} else {
				Toast.makeText(JoinUsActivity.this, "Please Agree to the Acme Health Terms and Conditions And Privacy Policy", Toast.LENGTH_LONG).show();
			}
		}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.edt_gender) {
			onSelectSexPicker();
		} else if (v.getId() == R.id.edt_height) {
			onSelectHeightPicker();
		} else if (v.getId() == R.id.edt_weight) {
			onSelectWeightPicker();
		} else if (v.getId() == R.id.btn_joinus) {
			CreateUserandSaveData();
        } else if (v.getId() == R.id.btn_Login) {

			// The sign-up screen is closed after the login screen starts, so going back does not
			// return to it.
			Intent intent = new Intent(JoinUsActivity.this, LoginActivity.class); // 1st parm Current activity , Second Move to activity
			startActivity(intent);
			finish();

		} else if (v.getId() == R.id.btnBack) {
			finish();
		} else if (v.getId() == R.id.btn_privacyPolicy){

			// Opened without finishing, so going back returns to the filled-in form.
			Intent intent = new Intent(JoinUsActivity.this, PrivacyAndProtocolActivity.class);
			startActivity(intent);
		} else if (v.getId() == R.id.btn_userAgreement){
			Intent intent = new Intent(JoinUsActivity.this, TermsandConditionActivity.class);
			startActivity(intent);
		}
	}
}
