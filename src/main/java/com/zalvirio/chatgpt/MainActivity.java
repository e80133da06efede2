/*
 * Runs a single-screen app that sends a typed, dictated or image-scanned question to the OpenAI
 * completion service and shows, shares, copies or reads aloud the answer. onCreate reads the API
 * key, model, token limit, temperature and top-p from the Firebase Realtime Database root into
 * static fields and builds the service from them, so an ask only succeeds after that listener has
 * fired. Each ask builds a request from the question field and calls the service on a worker
 * thread, then posts the answer back to the UI thread. A one-thread scheduled executor picks a
 * random tip from the "Tips" node every six seconds. A signed-in Google account is recorded under
 * "Users", and interstitial ads are shown on every second counted ask.
 */
package com.zalvirio.chatgpt;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.StrictMode;
import android.speech.RecognizerIntent;
import android.speech.tts.TextToSpeech;
import android.text.TextUtils;
import android.text.method.ScrollingMovementMethod;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.github.dhaval2404.imagepicker.ImagePicker;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.google.mlkit.vision.common.InputImage;
import com.google.mlkit.vision.text.Text;
import com.google.mlkit.vision.text.TextRecognition;
import com.google.mlkit.vision.text.TextRecognizer;
import com.google.mlkit.vision.text.latin.TextRecognizerOptions;
import com.zalvirio.chatgpt.Model.UserModel;
import com.zalvirio.chatgpt.UtilityClasses.KeyboardUtils;
import com.zalvirio.chatgpt.UtilityClasses.LoadingDialog;
import com.theokanning.openai.OpenAiService;
import com.theokanning.openai.completion.CompletionRequest;
import com.theokanning.openai.completion.CompletionResult;

import hotchemi.android.rate.AppRate;
import hotchemi.android.rate.OnClickButtonListener;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Objects;
import java.util.Random;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

public class MainActivity extends AppCompatActivity {

    private EditText questionField;
    private TextView answerField;
    /**
     * Filled by the root database listener in onCreate and read when a request is built; it stays
     * null until that listener delivers all five values.
     */
    private static String secretGPTAPIKey;
    /**
     * Rebuilt each time the root listener fires with complete data; while null, the call in
     * callingGPTAPI throws and is turned into the error string.
     */
    private static OpenAiService service;
    /**
     * Static and overwritten on every ask, so it holds only the most recent request.
     */
    private static CompletionRequest completionRequest;
    private FirebaseDatabase firebaseDatabase;
    private DatabaseReference databaseReference;
    /**
     * Set once a matching user is found and never reset to false, so it stays true for the life of
     * this activity.
     */
    private boolean userExistIn_DBCheck;
    private static String gptModel;
    private static int gptTokensLimit;
    /**
     * Holds 0.9 only until the database value arrives; topP and gptTokensLimit start at 0 and
     * gptModel starts at null.
     */
    private static double temperature=0.9;
    private static double topP;

    private Button ask;
    private Button copyReqResButton;
    private Button clearButton;
    private Button shareButton;
    private Button imageCapture;
    private Button voiceCapture;
    private Button answerSpeakerID;

    private Toast toast;
    /**
     * askResultLogic resets this to 0 and callingGPTAPI increments it before calling the service,
     * so it reads 1 after one call.
     */
    private static int retryCounts;

    private TextToSpeech textToSpeech;
    private Animation scaleUp_buttonClickEffect,scaleDown_buttonClickEffect;
    /**
     * Static, so the count carries over when the activity is recreated within the same process;
     * the ask button shows an interstitial whenever it is even.
     */
    private static int askButtonClickCount;
    /**
     * Null until the load callback stores an ad, and set back to null if loading fails.
     */
    private InterstitialAd mInterstitialAd;

    private GoogleSignInAccount signInAccount;
    private GoogleSignInClient signInClient;
    private GoogleSignInOptions signInOptions;
    /**
     * Holds the speech recognizer's candidate list only while its first entry is copied into the
     * question.
     */
    private ArrayList<String> convertedText;

    private TextRecognizer recognizer;
    /**
     * Both launchers are registered in onCreate, before the activity starts, because
     * registerForActivityResult has to be called that early.
     */
    private ActivityResultLauncher<Intent> startForImageLauncher,
    startForVoiceLauncher;

    //Tips Management
    private TextView tipsTextBox;
    /**
     * Maps the integer form of each "Tips" child key to its text; entries are only added or
     * overwritten, never removed.
     */
    private HashMap<Integer, String> tipsList = new HashMap<>();
    /**
     * -1 means no tip has been picked yet; the tips runnable shows a tip only once this holds
     * another value.
     */
    private Integer key=-1;
    /**
     * Reused buffer that holds the text of the tip shown most recently.
     */
    private StringBuilder questionTipReceived = new StringBuilder("");
    /**
     * Makes sure the "Tips" listener is attached only once, even though the list stays empty until
     * the first snapshot arrives.
     */
    private boolean tipsListenerAdded;
    private ScheduledExecutorService scheduledExecutorService;

    /**
     * Blocking network call, so it runs only on the worker thread started by askResultLogic. It
     * returns the trimmed text of the first choice. Any exception, including a null service before
     * the configuration loads or an empty choice list, is logged and becomes the fixed error
     * string that gets shown as the answer.
     */
    private static String callingGPTAPI(CompletionRequest completionRequest){
        try {
          ++retryCounts;
          CompletionResult completionResult=service.createCompletion(completionRequest);
          return completionResult.getChoices().get(0).getText().trim();
        }catch (Exception e){
            Log.e("ERROR: ","While Getting the response from GPT API: "+e.getMessage());
            if(retryCounts<0)
                callingGPTAPI(completionRequest);
            return "Server Error, Please Try Again :-(";
        }
    }
    /**
     * Cancels the previous toast so that quick taps replace the message instead of queueing a row
     * of toasts, and centers the new one vertically.
     */
    private void toastMessage_LS(String message){
        if (toast != null)
            toast.cancel();
        toast = Toast.makeText(this,message,Toast.LENGTH_SHORT);
        toast.setGravity(Gravity.CENTER_VERTICAL,0,0);
        toast.show();
    }
    @Override
    protected void onPause() {
        super.onPause();
        if (textToSpeech != null) {
            textToSpeech.stop();
            textToSpeech.shutdown();
        }
    }
    @Override
    protected void onResume() {
        super.onResume();
        // Initialization is asynchronous; English is set only when the init status is not ERROR,
        // and the engine is used only when the speaker button is pressed.
        textToSpeech=new TextToSpeech(MainActivity.this, new TextToSpeech.OnInitListener() {
            @Override
            public void onInit(int status) {
                if(status!=TextToSpeech.ERROR)
                    textToSpeech.setLanguage(Locale.ENGLISH);
            }
        });
    }
    /**
     * Returns true only when an active network exists and reports itself connected; with no active
     * network, getActiveNetworkInfo returns null and this returns false.
     */
    private boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        //Check Network Connectivity
        if(!isNetworkAvailable()){
            AlertDialog.Builder builder=new AlertDialog.Builder(MainActivity.this);
            builder.setTitle("Closing Alert!");
            builder.setMessage("You are Offline, Please Turn On Your Data.");
            builder.setCancelable(false);
            builder.setNegativeButton("Ok",(DialogInterface dailog,int id)->{
                dailog.cancel();
                finish();
                System.exit(0);
            });
            AlertDialog alertDialog=builder.create();
            alertDialog.show();
        }

        firebaseDatabase=FirebaseDatabase.getInstance();
        databaseReference=firebaseDatabase.getReference();

        // Requesting the email scope is what makes getEmail on the signed-in account return a
        // value for the user record.
        signInOptions =new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestEmail()
                .build();
        signInClient= GoogleSignIn.getClient(MainActivity.this, signInOptions);
        // Returns null when no Google account has signed in to this app on the device, which leads
        // to the generic welcome.
        signInAccount=GoogleSignIn.getLastSignedInAccount(MainActivity.this);
        if(signInAccount==null)
            toastMessage_LS("Welcome, User");
        else{
            UserModel userModel=new UserModel(signInAccount.getDisplayName(),signInAccount.getEmail());
            HashMap<String,Object> userData=new HashMap<>();
            userData.put("Name",userModel.getName());
            userData.put("Email",userModel.getEmail());
            // Listens on every child of "Users" and compares each stored value's string form with
            // userModel.toString(), ignoring case. If nothing matches, it pushes a new child with
            // a generated key holding Name and Email. The listener fires again on each later
            // change to "Users".
            databaseReference.child("Users").addValueEventListener(new ValueEventListener() {
                @Override
                public void onDataChange(@NonNull DataSnapshot snapshot){
                    for(DataSnapshot dataSnapshot:snapshot.getChildren()){
                        Log.i("DataSnapshot: ",Objects.requireNonNull(dataSnapshot.getValue()).toString().toLowerCase());
                        if(Objects.requireNonNull(dataSnapshot.getValue()).toString().equalsIgnoreCase(userModel.toString())){
                            userExistIn_DBCheck=true;
                        }
                    }
                    if(!userExistIn_DBCheck)
                        databaseReference.child("Users").push().setValue(userData).addOnCompleteListener(new OnCompleteListener<Void>() {
                            @Override
                            public void onComplete(@NonNull Task<Void> task) {
                                Log.i("Info:","Posted");
                            }
                        });
                }

                @Override
                public void onCancelled(@NonNull DatabaseError error) {
                }
            });

            toastMessage_LS("Welcome, "+userModel.getName());
        }

        // Lifts all thread-policy checks for the main thread.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);
        if(databaseReference.child("SecretGPTAPIKey").getKey()!=null &&
        databaseReference.child("GPTModel").getKey()!=null &&
        databaseReference.child("GPTTokensLimit").getKey()!=null){
            // Listens on the whole database root, so the configuration is read right away and
            // again after every change anywhere in the database, and each complete read replaces
            // the static values and builds a new service.
            databaseReference.addValueEventListener(new ValueEventListener() {
                @Override
                public void onDataChange(@NonNull DataSnapshot snapshot) {
                    // If any of the five configuration values is missing, the user gets a notice
                    // and the previous static values are left as they are.
                    if(snapshot.child("SecretGPTAPIKey").getValue()==null || snapshot.child("GPTModel").getValue()==null ||
                    snapshot.child("GPTTokensLimit").getValue()==null || snapshot.child("Temperature").getValue()==null ||
                    snapshot.child("TopP").getValue()==null){
                        toastMessage_LS("Application is under construction, We'll Notify you once we are back.");
                        return;
                    }
                    secretGPTAPIKey=Objects.requireNonNull(snapshot.child("SecretGPTAPIKey").getValue()).toString();
                    gptModel =Objects.requireNonNull(snapshot.child("GPTModel").getValue()).toString();
                    // The stored value is parsed from its string form, for example "256" gives
                    // 256; a value that isn't numeric throws NumberFormatException inside this
                    // callback.
                    gptTokensLimit = Integer.parseInt(Objects.requireNonNull(snapshot.child("GPTTokensLimit").getValue()).toString());
                    temperature=Double.parseDouble(Objects.requireNonNull(snapshot.child("Temperature").getValue()).toString());
                    topP=Double.parseDouble(Objects.requireNonNull(snapshot.child("TopP").getValue()).toString());
                    service=new OpenAiService(Objects.requireNonNull(secretGPTAPIKey));
                }

                @Override
                public void onCancelled(@NonNull DatabaseError error) {
                    toastMessage_LS("Something Went Wrong");
                    Log.d("ERROR:","While Retrieving SecretGPTAPIKey");
                }
            });
        }
        else{
            AlertDialog.Builder builder=new AlertDialog.Builder(MainActivity.this);
            builder.setTitle("Alert!");
            builder.setMessage("Application is under construction, We'll Notify you once we are back.");
            builder.setCancelable(false);
            builder.setNegativeButton("Sure",(DialogInterface dailog,int id)->{
                dailog.cancel();
                finish();
                System.exit(0);
            });
            AlertDialog alertDialog=builder.create();
            alertDialog.show();
        }

        answerField=findViewById(R.id.answerFieldID);
        // Lets a long answer scroll inside its TextView instead of being cut off.
        answerField.setMovementMethod(new ScrollingMovementMethod());
        questionField= findViewById(R.id.questionFieldID);
        questionField.setMaxLines(10);
        ask=findViewById(R.id.askButtonID);
        shareButton=findViewById(R.id.shareID);
        imageCapture=findViewById(R.id.imageCaptureID);
        voiceCapture=findViewById(R.id.voiceCaptureID);

        answerSpeakerID=findViewById(R.id.answerSpeakerID);
        tipsTextBox=findViewById(R.id.tipsId);
        copyReqResButton=findViewById(R.id.copyReqResID);
        clearButton=findViewById(R.id.clearButtonID);

        //Animation
        scaleUp_buttonClickEffect=AnimationUtils.loadAnimation(this,R.anim.scale_up);
        scaleDown_buttonClickEffect=AnimationUtils.loadAnimation(this,R.anim.scale_down);

        // Each button below follows this pattern: ACTION_DOWN plays the scale-up animation and
        // runs the action, and ACTION_UP plays scale-down. Returning true consumes the touch, so
        // the action runs on press rather than on release and no click listener is involved.
        clearButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                view.setClickable(false);
                if(event.getAction()==MotionEvent.ACTION_DOWN){
                    clearButton.startAnimation(scaleUp_buttonClickEffect);
                    if(!TextUtils.isEmpty(questionField.getText().toString())) {
                        questionField.setText(null);
                        toastMessage_LS("Question Cleared");
                    }else
                        toastMessage_LS("Nothing To Clear!");
                }
                else if(event.getAction()==MotionEvent.ACTION_UP)
                    clearButton.startAnimation(scaleDown_buttonClickEffect);

                view.setClickable(true);
                return true;
            }
        });
        //Listeners
        answerSpeakerID.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                view.setClickable(false);
                if(event.getAction()==MotionEvent.ACTION_DOWN){
                    answerSpeakerID.startAnimation(scaleUp_buttonClickEffect);
                    narrateResultLogic(view);
                }
                else if (event.getAction()==MotionEvent.ACTION_UP)
                    answerSpeakerID.startAnimation(scaleDown_buttonClickEffect);

                view.setClickable(true);
                return true;
            }
        });
        // Unlike the other buttons, the ask button handles only ACTION_DOWN, so its scale-down
        // animation never plays.
        ask.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                view.setClickable(false);
                if(event.getAction()==MotionEvent.ACTION_DOWN){
                    ask.startAnimation(scaleUp_buttonClickEffect);

                    int interstitialAdsPerHowManyAsks=2;
                    // With a divisor of 2, an interstitial shows when the count is 0, 2, 4 and so
                    // on, for example on the first and third counted asks, and only if an ad has
                    // finished loading.
                    if (askButtonClickCount % interstitialAdsPerHowManyAsks == 0) {
                        if (mInterstitialAd != null) {
                            mInterstitialAd.show(MainActivity.this);
                        } else {
                            Log.d("TAG", "The interstitial ad wasn't ready yet.");
                        }
                    }
                    // Closing the keyboard first makes the keyboard listener show the answer field
                    // again before the answer arrives.
                    KeyboardUtils.forceCloseKeyboard(view);
                    askResultLogic(view);
                }
                view.setClickable(true);
                return true;
            }
        });
        imageCapture.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                view.setClickable(false);
                if(event.getAction()==MotionEvent.ACTION_DOWN){
                    imageCapture.startAnimation(scaleUp_buttonClickEffect);
                    imageCaptureLogic(view);
                }
                else if(event.getAction()==MotionEvent.ACTION_UP)
                    imageCapture.startAnimation(scaleDown_buttonClickEffect);

                view.setClickable(true);
                return true;
            }
        });
        voiceCapture.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                view.setClickable(false);
                if(event.getAction()==MotionEvent.ACTION_DOWN){
                    voiceCapture.startAnimation(scaleUp_buttonClickEffect);
                    voiceCaptureLogic(view);
                }
                else if(event.getAction()==MotionEvent.ACTION_UP)
                    voiceCapture.startAnimation(scaleDown_buttonClickEffect);

                view.setClickable(true);
                return true;
            }
        });
        copyReqResButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                view.setClickable(false);
                if(event.getAction()==MotionEvent.ACTION_DOWN){
                    copyReqResButton.startAnimation(scaleUp_buttonClickEffect);
                    copyQuestionNAnswerLogic(view);
                }
                else if(event.getAction()==MotionEvent.ACTION_UP)
                    copyReqResButton.startAnimation(scaleDown_buttonClickEffect);

                view.setClickable(true);
                return true;
            }
        });
        shareButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                view.setClickable(false);
                if(event.getAction()==MotionEvent.ACTION_DOWN){
                    shareButton.startAnimation(scaleUp_buttonClickEffect);
                    shareButtonLogic(view);
                }
                else if(event.getAction()==MotionEvent.ACTION_UP)
                    shareButton.startAnimation(scaleDown_buttonClickEffect);

                view.setClickable(true);
                return true;
            }
        });

        //ActivityResultsLauncher
        startForImageLauncher= registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), new ActivityResultCallback<ActivityResult>() {
            @Override
            public void onActivityResult(ActivityResult result) {
                if (result.getResultCode()== RESULT_OK) {
                    Uri imageURI=result.getData().getData();
                    if (imageURI!=null) {
                        try {
                            recognizingText(imageURI);
                        } catch (IOException e) {
                            Log.d("ERROR:","While Recognizing Text : "+e.getMessage());
                        }
                    }else
                        Log.d("ERROR:","Image URI is Null");
                }
            }
        });
        // Appends only the first, highest-ranked recognition result to whatever is already in the
        // question field, then empties the list.
        startForVoiceLauncher=registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), new ActivityResultCallback<ActivityResult>() {
            @Override
            public void onActivityResult(ActivityResult result) {
                try{
                    if(result.getResultCode()==RESULT_OK){
                        if(result.getData()!=null){
                            convertedText=result.getData().getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
                            questionField.append(convertedText.get(0));
                            convertedText.clear();
                        }
                    }
                }
                catch(ActivityNotFoundException activityNotFoundException){
                    toastMessage_LS("Your Device Does Not Support This Feature");
                    Log.d("ERROR:","Your Device Not Supports This Feature");
                }
            }
        });

        //Rating Function
        autoRatingConfigurationFeature();

        //Tips
        Runnable runnable=new Runnable() {
            @Override
            public void run() {
                Log.i("Runnable","Fetching For Next Tip");
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if(key!=-1){
                            // Replaces the whole buffer, so the box only ever shows the newest
                            // tip; a null tip would throw here.
                            questionTipReceived.replace(0, questionTipReceived.length(), Objects.requireNonNull(fetchTipsFromCloudRandomly()));
                            tipsTextBox.setText(questionTipReceived.toString());
                            tipsTextBox.setAnimation(AnimationUtils.loadAnimation(MainActivity.this,R.anim.fadein_splash));
                        }
                        else
                            fetchTipsFromCloudRandomly();
                    }
                });
            }
        };
        scheduledExecutorService=Executors.newScheduledThreadPool(1);
        // The first run starts immediately and later runs start every 6 seconds, until onDestroy
        // shuts the executor down.
        scheduledExecutorService.scheduleAtFixedRate(runnable,0,6,TimeUnit.SECONDS);

        tipsTextBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                toastMessage_LS("Press Long, to take this Tip as a question!");
            }
        });
        // Replaces the question with the tip currently shown. Returning false leaves the long
        // press unconsumed.
        tipsTextBox.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                if(!TextUtils.isEmpty(tipsTextBox.getText().toString()))
                    questionField.setText(tipsTextBox.getText().toString());
                else
                    toastMessage_LS("Nothing to copy from the Tips.");
                return false;
            }
        });

        //Google Mobile Ads SDK Initialization
        MobileAds.initialize(this, new OnInitializationCompleteListener() {
            @Override
            public void onInitializationComplete(InitializationStatus initializationStatus) {}
        });

        // The banner and the interstitial share one ad request object.
        AdView adView_banner_mainActivity=findViewById(R.id.adView_MainActivity_Banner1);
        AdRequest adRequest=new AdRequest.Builder().build();
        adView_banner_mainActivity.loadAd(adRequest);

        // Only one interstitial is loaded for the life of this activity; the callback stores it or
        // clears the field on failure.
        InterstitialAd.load(this,"ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX", adRequest,
                new InterstitialAdLoadCallback() {
                    @Override
                    public void onAdLoaded(@NonNull InterstitialAd interstitialAd) {
                        mInterstitialAd = interstitialAd;    }
                    @Override
                    public void onAdFailedToLoad(@NonNull LoadAdError loadAdError) {
                        mInterstitialAd = null;    }
                });

        //KeyBoardToggleListener
        KeyboardUtils.addKeyboardToggleListener(MainActivity.this, new KeyboardUtils.SoftKeyboardToggleListener() {
            @Override
            public void onToggleSoftKeyboard(boolean isVisible) {
                if(isVisible)
                    answerField.setVisibility(View.GONE);
                else
                    answerField.setVisibility(View.VISIBLE);
            }
        });
    }
    /**
     * The rating prompt is allowed from install day zero once the app has launched twice, with a
     * one-day reminder interval after "later". monitor records this launch, and only then is the
     * prompt checked.
     */
    private void autoRatingConfigurationFeature(){
        AppRate.with(this)
                .setInstallDays(0)
                .setLaunchTimes(2)
                .setRemindInterval(1)
                .setShowLaterButton(true)
                .setDebug(false)
                .setOnClickButtonListener(new OnClickButtonListener() {
                    @Override
                    public void onClickButton(int which) {
                        Log.d(MainActivity.class.getName(), Integer.toString(which));
                    }
                })
                .monitor();
        AppRate.showRateDialogIfMeetsConditions(this);
    }
    /**
     * Shares only when the trimmed question and the answer are both non-empty, as "Question: …", a
     * blank line, then "Answer: …".
     */
    private void shareButtonLogic (View view){
        if(!TextUtils.isEmpty(questionField.getText().toString().trim()) && !TextUtils.isEmpty(answerField.getText().toString())) {
            String data="Question: "+ questionField.getText().toString().trim()+"\n\nAnswer: "
                    +answerField.getText().toString().trim();
            Intent intent= new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_SUBJECT,"Share Answer With Question, In a Click");
            intent.putExtra(Intent.EXTRA_TEXT,data);
            startActivity(Intent.createChooser(intent,"Share Using..."));
        }else{
            // Names whatever is missing; for example, a blank question with an answer present
            // gives "No Question To Share".
            StringBuilder notice = new StringBuilder("No ");
            if(TextUtils.isEmpty(questionField.getText().toString().trim()) && TextUtils.isEmpty(answerField.getText().toString()))
                notice.append("Question and Answer");
            else if(TextUtils.isEmpty(questionField.getText().toString().trim()))
                notice.append("Question");
            else if(TextUtils.isEmpty(answerField.getText().toString()))
                notice.append("Answer");
            toastMessage_LS(notice.append(" To Share").toString());
        }
    }
    /**
     * The tapped row's index matches the order of options: 0 copies the question, 1 the answer, 2
     * both.
     */
    private void copyQuestionNAnswerLogic(View view){
        String[] options={"Question Only","Answer Only","Both"};
        AlertDialog.Builder builder=new AlertDialog.Builder(MainActivity.this);
        builder.setTitle("Want To Copy...");
        builder.setItems(options, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int choice) {
                // Stays null when there is nothing to copy, so the clipboard keeps its previous
                // contents in that case.
                ClipData clipData=null;
                ClipboardManager clipboardManager=(ClipboardManager) getSystemService(CLIPBOARD_SERVICE);

                if(choice==0){
                    if(!TextUtils.isEmpty(questionField.getText().toString().trim())){
                        clipData=ClipData.newPlainText("Data", questionField.getText().toString().trim());
                        toastMessage_LS("Question Copied");
                    }else
                        toastMessage_LS("No Question To Copy");
                }
                else if(choice==1){
                    if(!TextUtils.isEmpty(answerField.getText().toString())){
                        clipData=ClipData.newPlainText("Data", answerField.getText().toString().trim());
                        toastMessage_LS("Answer Copied");
                    }else
                        toastMessage_LS("No Answer To Copy");
                }
                else if(choice==2){
                    if(!TextUtils.isEmpty(questionField.getText().toString().trim()) && !TextUtils.isEmpty(answerField.getText().toString())){
                        clipData=ClipData.newPlainText("Data","Question: "+ questionField.getText().toString().trim() +"\n\nAnswer: "+answerField.getText().toString().trim());
                        toastMessage_LS("Question & Answer Copied");
                    }else{
                        StringBuilder notice = new StringBuilder("No ");
                        if(TextUtils.isEmpty(questionField.getText().toString().trim()) && TextUtils.isEmpty(answerField.getText().toString()))
                            notice.append("Question and Answer");
                        else if(TextUtils.isEmpty(questionField.getText().toString().trim()))
                            notice.append("Question");
                        else if(TextUtils.isEmpty(answerField.getText().toString()))
                            notice.append("Answer");
                        toastMessage_LS(notice.append(" To Copy").toString());
                    }
                }
                if(clipData!=null)
                    clipboardManager.setPrimaryClip(clipData);
            }
        });
        builder.show();
    }
    /**
     * Asks the system recognizer for free-form US English; launch throws ActivityNotFoundException
     * when no app on the device handles the intent, and the catch below reports that.
     */
    private void voiceCaptureLogic(View view) {
        Intent intent=new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE,"en-US");
        intent.putExtra(RecognizerIntent.EXTRA_PROMPT,"Speak To Text");
        try{
            startForVoiceLauncher.launch(intent);
        }
        catch(ActivityNotFoundException activityNotFoundException){
            toastMessage_LS("Your Device Does Not Support This Feature");
            Log.d("ERROR:","Your Device Not Supports This Feature");
        }
    }
    /**
     * From API 23 the picker opens only when the camera and storage permissions are both already
     * granted; otherwise this tap ends after requesting them with request code 2.
     */
    private void imageCaptureLogic(View view) {
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.M){
            if(checkSelfPermission(Manifest.permission.CAMERA)==PackageManager.PERMISSION_GRANTED &&
            checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)==PackageManager.PERMISSION_GRANTED){
                openGalleryCamera(view, MainActivity.this);
            }else{
                requestPermissions(new String[]{Manifest.permission.CAMERA,Manifest.permission.WRITE_EXTERNAL_STORAGE},2);
            }
        }else{
            openGalleryCamera(view, MainActivity.this);
        }
    }
    /**
     * A blank or whitespace-only question only shows a toast. Otherwise the loading dialog appears
     * and, 500 ms later on the main thread, the request is built from the question text as it is
     * at that moment. The network call then runs on a new thread and its answer is posted back to
     * the UI.
     */
    private void askResultLogic(View view) {
        if(!TextUtils.isEmpty(questionField.getText().toString().trim())) {
            LoadingDialog loadingdialog = new LoadingDialog(MainActivity.this);
            retryCounts=0;
            loadingdialog.startLoadingdialog();
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    completionRequest = CompletionRequest.builder()
                            .model(gptModel)
                            .prompt(questionField.getText().toString().trim())
                            .maxTokens(gptTokensLimit)
                            .temperature(temperature)
                            .topP(topP)
                            .echo(false)
                            .build();

                    new Thread(() -> {
                        String answer=callingGPTAPI(completionRequest);
                        runOnUiThread(() -> {
                            answerField.setText(answer);
                            if (answerField.getVisibility() == View.GONE)
                                answerField.setVisibility(View.VISIBLE);
                            loadingdialog.dismissdialog();
                            // retryCounts is 1 after one call, so the ask counter goes up once per
                            // completed ask, even when the error string came back.
                            if(retryCounts==1) ++askButtonClickCount;
                        });
                    }).start();
                }
            }, 500);
        }else
            toastMessage_LS("Nothing To Ask!");
    }
    /**
     * QUEUE_FLUSH stops any narration in progress and starts the current answer from the
     * beginning.
     */
    private void narrateResultLogic(View view) {
        if(!TextUtils.isEmpty(answerField.getText().toString()))
            textToSpeech.speak(answerField.getText().toString(),TextToSpeech.QUEUE_FLUSH,null,null);
        else
            toastMessage_LS("Nothing To Narrate");
    }
    /**
     * fromFilePath throws IOException when the URI can't be read. Recognition runs asynchronously,
     * and on success the text is appended to the question. The listeners are tied to this
     * activity, so they are removed when it stops.
     */
    private void recognizingText(Uri imageURI) throws IOException {
        recognizer= TextRecognition.getClient(TextRecognizerOptions.DEFAULT_OPTIONS);
        InputImage inputImage=InputImage.fromFilePath(this,imageURI);
        recognizer.process(inputImage)
                .addOnSuccessListener(this, new OnSuccessListener<Text>() {
                    @Override
                    public void onSuccess(Text text) {
                        questionField.append(text.getText());
                    }
                })
                .addOnFailureListener(this, new OnFailureListener() {
                    @Override
                    public void onFailure(@NonNull Exception e) {
                        Log.d("ERROR:","While Process Input Image : "+e.getMessage());
                    }
                });
    }
    /**
     * The picker crops the image, compresses it to about 1024 KB and limits it to 1080×1080 before
     * handing the intent to the image launcher.
     */
    private void openGalleryCamera(View v, Context context) {
        ImagePicker.with(MainActivity.this)
                .crop()
                .compress(1024)
                .maxResultSize(1080,1080)
                .createIntent(new Function1<Intent, Unit>() {
                    @Override
                    public Unit invoke(Intent intent) {
                        startForImageLauncher.launch(intent);
                        return null;
                    }
                });
    }
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // shutdownNow cancels the tip schedule so that no run fires after the activity is gone.
        scheduledExecutorService.shutdownNow();
    }
    /**
     * Back opens a confirmation that can't be dismissed by touching outside it; only "Yes" passes
     * on to the default back handling.
     */
    @Override
    public void onBackPressed() {
        AlertDialog.Builder builder=new AlertDialog.Builder(MainActivity.this);
        builder.setMessage("Do you want to exit ?");
        builder.setTitle("Alert !");
        builder.setCancelable(false);
        builder.setPositiveButton("Yes", (DialogInterface dialog, int which) -> {
            dialog.cancel();
            super.onBackPressed(); });
        builder.setNegativeButton("No", (DialogInterface dialog, int which) -> {
            dialog.cancel();});
        AlertDialog alertDialog=builder.create();
        alertDialog.show();
    }

    /**
     * The first call, made while the list is empty, attaches the "Tips" listener and returns the
     * tip at key -1, which is null. Once tips arrive, each call picks a key from 0 to size-1 and
     * returns the tip stored under it. A tip is found only when the database keys run from 0 to
     * size-1, and a key that isn't numeric throws NumberFormatException in the listener.
     */
    private String fetchTipsFromCloudRandomly() {
        Random random=new Random();
        //SetDataFromCloud
        if(tipsList.size()==0 && !tipsListenerAdded){
            tipsListenerAdded=true;
            databaseReference.child("Tips").addValueEventListener(new ValueEventListener() {
                @Override
                public void onDataChange(@NonNull DataSnapshot snapshot) {
                    for(DataSnapshot dataSnapshot:snapshot.getChildren()){
                        tipsList.put(Integer.valueOf(Objects.requireNonNull(dataSnapshot.getKey())), dataSnapshot.getValue(String.class));
                    }
                }
                @Override
                public void onCancelled(@NonNull DatabaseError error) {}
            });
        }
        if(tipsList.size()>0){
            key=Math.abs(random.nextInt(tipsList.size()));
            Log.i("Random Key",String.valueOf(key));
        }else
            Log.i("ERROR","Tips list not received");

        return tipsList.get(key);
    }
}
