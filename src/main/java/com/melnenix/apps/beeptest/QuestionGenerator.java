package com.melnenix.apps.beeptest;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.animation.CycleInterpolator;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Locale;
import java.util.Random;

/**
 * The QuestionGenerator is responsible for generating the question pool,
 * generating the options pool for every type of question, providing the question
 * and answer pictures for each type of question, and checking the validity of the 
 * answer of every type of question.
 * The QuestionGenerator represents a 'model' in the MVC architecture pattern.  
 */
class QuestionGenerator {
	private ArrayList<String> threeLetterWords = new ArrayList<>();//List of words to be used during 3-letter word question type
    private String[] wordVariations = new String[7];//One correct word and variations of it
    private String[] letterGroups;//Letter groups used for generating variation words
	private Context mcontext;
	private int type, answer, answerCount, selectedCount, answerShapeColour, answerIndex1, answerIndex2;
	private int lasttype = -1;//setRandomType() sets this so the same type is not selected repeatedly
	/**
	 * Indexed [row][column]: 6 rows follow the colour in the resource names, 8 columns the shape.
	 */
	private Drawable[][] draws = new Drawable[6][8];
	private int[] questionDrawables = new int[10];
	private Integer[] numbers = new Integer[7];//Option values; the answer(s) start at index 0 and 1 before shuffling
	private Random rand = new Random();
	private static final String TAG = "QuestionGenerator";

	/**
	 * Constructor is passed the context and populates the threeLetterWords list from a text file line by line.
	 * Assigns the drawables to arrays
	 * 
	 * @param context is used to obtain the application's resources
    */
	QuestionGenerator(Context context) {
		log("Constructor");
		mcontext=context;
		draws[0][0]=context.getResources().getDrawable(R.drawable.circle_red);
		draws[0][1]=context.getResources().getDrawable(R.drawable.sq_red);
		draws[0][2]=context.getResources().getDrawable(R.drawable.eqtri_red);
		draws[0][3]=context.getResources().getDrawable(R.drawable.para_red);
		draws[0][4]=context.getResources().getDrawable(R.drawable.rtri_red);
		draws[0][5]=context.getResources().getDrawable(R.drawable.oval_red);
		draws[0][6]=context.getResources().getDrawable(R.drawable.star_red);
		draws[0][7]=context.getResources().getDrawable(R.drawable.trape_red);

		draws[1][0]=context.getResources().getDrawable(R.drawable.circle_blue);
		draws[1][1]=context.getResources().getDrawable(R.drawable.sq_blue);
		draws[1][2]=context.getResources().getDrawable(R.drawable.eqtri_blue);
		draws[1][3]=context.getResources().getDrawable(R.drawable.para_blue);
		draws[1][4]=context.getResources().getDrawable(R.drawable.rtri_blue);
		draws[1][5]=context.getResources().getDrawable(R.drawable.oval_blue);
		draws[1][6]=context.getResources().getDrawable(R.drawable.star_blue);
		draws[1][7]=context.getResources().getDrawable(R.drawable.trape_blue);

		draws[2][0]=context.getResources().getDrawable(R.drawable.circle_green);
		draws[2][1]=context.getResources().getDrawable(R.drawable.sq_green);
		draws[2][2]=context.getResources().getDrawable(R.drawable.eqtri_green);
		draws[2][3]=context.getResources().getDrawable(R.drawable.para_green);
		draws[2][4]=context.getResources().getDrawable(R.drawable.rtri_green);
		draws[2][5]=context.getResources().getDrawable(R.drawable.oval_green);
		draws[2][6]=context.getResources().getDrawable(R.drawable.star_green);
		draws[2][7]=context.getResources().getDrawable(R.drawable.trape_green);

		draws[3][0]=context.getResources().getDrawable(R.drawable.circle_orange);
		draws[3][1]=context.getResources().getDrawable(R.drawable.sq_orange);
		draws[3][2]=context.getResources().getDrawable(R.drawable.eqtri_orange);
		draws[3][3]=context.getResources().getDrawable(R.drawable.para_orange);
		draws[3][4]=context.getResources().getDrawable(R.drawable.rtri_orange);
		draws[3][5]=context.getResources().getDrawable(R.drawable.oval_orange);
		draws[3][6]=context.getResources().getDrawable(R.drawable.star_orange);
		draws[3][7]=context.getResources().getDrawable(R.drawable.trape_orange);

		draws[4][0]=context.getResources().getDrawable(R.drawable.circle_purple);
		draws[4][1]=context.getResources().getDrawable(R.drawable.sq_purple);
		draws[4][2]=context.getResources().getDrawable(R.drawable.eqtri_purple);
		draws[4][3]=context.getResources().getDrawable(R.drawable.para_purple);
		draws[4][4]=context.getResources().getDrawable(R.drawable.rtri_purple);
		draws[4][5]=context.getResources().getDrawable(R.drawable.oval_purple);
		draws[4][6]=context.getResources().getDrawable(R.drawable.star_purple);
		draws[4][7]=context.getResources().getDrawable(R.drawable.trape_purple);

		draws[5][0]=context.getResources().getDrawable(R.drawable.circle_black);
		draws[5][1]=context.getResources().getDrawable(R.drawable.sq_black);
		draws[5][2]=context.getResources().getDrawable(R.drawable.eqtri_black);
		draws[5][3]=context.getResources().getDrawable(R.drawable.para_black);
		draws[5][4]=context.getResources().getDrawable(R.drawable.rtri_black);
		draws[5][5]=context.getResources().getDrawable(R.drawable.oval_black);
		draws[5][6]=context.getResources().getDrawable(R.drawable.star_black);
		draws[5][7]=context.getResources().getDrawable(R.drawable.trape_black);

		questionDrawables[0]=R.drawable.question_multiply;
		questionDrawables[1]=R.drawable.question_add;
		questionDrawables[2]=R.drawable.question_colours3;
		questionDrawables[3]=R.drawable.question_shapes2;		
		questionDrawables[4]=R.drawable.question_reflect;
		questionDrawables[5]=R.drawable.question_reflect;
		questionDrawables[6] = R.drawable.question_target;
		questionDrawables[7] = R.drawable.question_rest;

        //Read three letter word txt file from assets directory
        try {
            InputStream is = context.getAssets().open("ThreeLetterWords_English.txt");
            BufferedReader br = new BufferedReader(new InputStreamReader(is));
            String line;
            // Lines are trimmed and blank ones skipped; any other line becomes a word. If reading
            // fails, the list keeps the lines read so far.
            while((line=br.readLine())!=null){
                line=line.trim();
                if(line.length()!=0)
                    threeLetterWords.add(line);
            }
            br.close();
        } catch (IOException ex) {
            log("Exception during threeLetterWords file read-in");
            ex.printStackTrace();
        }
        //Initialise letter groups used by swapLetter() for three letter word answer variations
        letterGroups = new String[] {"aeoc", "bdpqh", "mnuvwr", "ijl", "gy", "ftk", "szx"};
	}
	
	private void log(String message) {
		Log.w(TAG, message);
	}

	/**
	 * Randomly selects a type enumeration for the next question
	 */
	void setRandomType() {
		// Weighted pool: types 1 to 4 and 7 appear twice, while 5, 6 and 8 appear once. Example:
		// after a type 2 question, 11 entries remain and each of 1, 3, 4 and 7 has a 2 in 11
		// chance.
		ArrayList<Integer> l = new ArrayList<Integer>(Arrays.asList(1,1,2,2,3,3,4,4,5,6,7,7,8));
		// Types 5 and 6 both use mirrored words, so neither follows the other; any other type only
		// blocks itself. The first question, with lasttype -1, is never the rest type 8.
		if(lasttype==5||lasttype==6) {
			l.removeAll(Arrays.asList(5));
			l.removeAll(Arrays.asList(6));
		}else if(lasttype!=-1) {
			l.removeAll(Arrays.asList(lasttype));
		}else {
			l.removeAll(Arrays.asList(8));
		}
		type=l.get(rand.nextInt(l.size()));
		lasttype=type;//Save last type to avoid repeating questions
		selectedCount = 0;
	}

	/**
	 * Sets the type enumeration for the next question
	 * @param t is used to initialise the type(enumeration)
	 */
	void setType(int t) {
		// Unlike setRandomType, this leaves lasttype unchanged, so the next random pick still
		// avoids only the last randomly chosen type.
		type=t;
		selectedCount = 0;
	}

	/**
	 * The questionGenerator's most important task is here. The behaviour of the application for each type of question
	 * is up to the setting of the correct fields of the questionGenerator for each type of question. This method takes
	 * care of correct randomisation and behaviour when generating the questions.
	 *
	 * @param level selects the value ranges used for the questions
	 */
	void GenerateQuestion(int level) {
		log("GenerateQuestion");
		// These defaults are always overwritten below. Example: at level 3, type 1 draws factors 1
		// to 5, so answer ranges from 1 to 25; from level 5 on, factors go up to 10.
		int range1 = 10, range2 = 15, range3 = 3, range4 = 5;
		if (level < 5) {
			range1 = 5;
			range2 = 10;
			range3 = 3;
			range4 = 5;
		} else {
			range1 = 10;
			range2 = 15;
			range3 = 6;
			range4 = 8;
		}
		if (type == 1) {
			numbers[0] = rand.nextInt(range1) + 1;
			numbers[1] = rand.nextInt(range1) + 1;
			answer = numbers[0]*numbers[1];
			answerCount = 2;
		} else if (type == 2) {
			numbers[0] = rand.nextInt(range2) + 1;
			numbers[1] = rand.nextInt(range2) + 1;
			answer = numbers[0]+numbers[1];
			answerCount = 2;
		} else if (type == 3) {
			// range3 is at most 6, the number of rows in draws, so this value stays a valid first
			// index for setAnswerView and setOptionViews.
			numbers[0] = rand.nextInt(range3);
			numbers[1] = numbers[0];
			answer = numbers[0];
			answerCount = 2;
		} else if (type == 4) {
			// range4 is at most 8, the number of columns in draws, so this value stays a valid
			// second index.
			numbers[0] = rand.nextInt(range4);
			numbers[1] = numbers[0];
			answer = numbers[1];
			answerCount = 2;
		} else if (type == 5 || type == 6) {
			// Throws if the word list is empty, since nextInt(0) is rejected. Every word needs at
			// least 3 characters for the setCharAt calls below.
			numbers[0] = rand.nextInt(threeLetterWords.size());//Generate random correct answer
            numbers[1] = -1;//Not used for this kind of question-filled anyway
            answer = numbers[0];

            //generate 6 3-letter words for question-generate 6 variations of the correct answer
            String answord = threeLetterWords.get(numbers[0]);//Obtain the correct answer word
            wordVariations[0] = answord;
            wordVariations[1] = new StringBuilder(answord).reverse().toString();//Generate reverse variation

            StringBuilder sb = new StringBuilder(answord);
            // A letter outside letterGroups, such as a capital, becomes a space.
            sb.setCharAt(0, swapLetter(sb.charAt(0)));
            wordVariations[2] = sb.toString();

            sb = new StringBuilder(answord);
            sb.setCharAt(1, swapLetter(sb.charAt(1)));
            wordVariations[3] = sb.toString();

            sb = new StringBuilder(answord);
            sb.setCharAt(2, swapLetter(sb.charAt(2)));
            wordVariations[4] = sb.toString();

			wordVariations[5] = answord;
			wordVariations[6] = answord;

			answerCount = 1;
		} else if (type == 7) {
			numbers[0] = 0;
			numbers[1] = 1;
			answer = numbers[0];
			// Values 0 to 6 mark the order in which the target visits the options, with 0 where it
			// starts. All seven positions must be cleared.
			answerCount = 7;
		} else {
			numbers[0] = 0;
			numbers[1] = 0;
			// No selection is needed. answerCount 0 makes completedAnswering true at once.
			answer = 0;
			answerCount = 0;
		}

		//Randomly generate the other numbers depending on the question
		int k = 2;
		while (k<7) {
			if (type == 1) {
				// Other options are drawn freely, so another pair may also multiply to answer.
				// checkAnswer accepts any pair by value, not only the generated one.
				numbers[k]=rand.nextInt(range1)+1;
			} else if (type==2) {
				numbers[k]=rand.nextInt(range2)+1;
			}else if (type==3) {
				// getRandomExc never returns answer, so only numbers[0] and numbers[1] match it
				// and exactly two correct options exist. This needs range3 of at least 2.
				numbers[k]=getRandomExc(range3,answer);
			}else if (type==4) {
				numbers[k]=getRandomExc(range4,answer);
			}else if (type==5||type==6) {
				// setOptionViews reads these values. -1 to -4 pick wordVariations[1] to [4], -5
				// shows the answer unmirrored, and -6 shows it mirrored on the other axis. The
				// correct option keeps numbers[0], a word index of 0 or more, so it never collides
				// with these.
				numbers[k]=-k;
			}else if (type==7) {
				numbers[k]=k;
			}else if (type==8) {
				numbers[k]=0;//Fill the empty number fields for the rest type
			}
			k++;
		}
		
		// The items in numbers[] are then shuffled, keeping track of where the answers at index 0 and 1 end up
		boolean flag0=true,flag1=true;
		// Fisher–Yates shuffle. The value at index 0 leaves its slot only the first time index 0
		// is picked, and it lands at i. Later steps only touch positions below i, so it stays
		// there, and the flags record just that first move. Example: if i=6 picks 0, the first
		// answer ends at 6 and answerIndex1=6.
		for (int i=numbers.length-1; i>0;i--) {
			int index = rand.nextInt(i+1);//swap numbers
			int a = numbers[index];
			numbers[index] = numbers[i];
			numbers[i] = a;
			//check if position of answers is at index0 or 1 and if so, update the answerIndex
			if(index == 0 && flag0) {
				answerIndex1 = i;
				flag0 = false;
			}else if(index == 1 && flag1) {
				answerIndex2 = i;
				flag1 = false;
			}
		}
		//Answers not tracked during the shuffle ended up at index 0
		if(flag0) {
			answerIndex1 = 0;
		}
		if(flag1) {
			answerIndex2 = 0;
		}
	}
	
	/**
	 * Returns a uniform value in 0..n-1 other than exclude. Example: n=3, exclude=1 gives r in
	 * {0,1}, which maps to 0 or 2. n must be at least 2, otherwise nextInt(n-1) throws.
	 */
	private int getRandomExc(int n, int exclude) {
		int r = rand.nextInt(n-1);
		if (r>=exclude) {
			return r+1;
		}else {
			return r;
		}
	}

    /**
     * This method helps generating 3-letter word question by swapping letters in certain positions of a word
     * to generate one of the wrong answers. The replacement letter is taken at random from the same
     * letter group as the passed letter.
     *
     * @param ch the character of the passed letter for swapping
     * @return the swapped character, or ' ' if the letter is in no group
     */
    private char swapLetter(char ch) {
		log("swapLetter");
        char swap = ' ';
        for (String lg : letterGroups) {
            // Each group has at least two letters and no letter is in two groups. So option is
            // never empty, and the replacement always differs from ch.
            if (lg.indexOf(ch)>=0) {
                String option = lg.replace(String.valueOf(ch), "");
                swap = option.charAt(rand.nextInt(option.length()));
                break;
            }
        }
        return swap;
    }
	
	/**
	 * Takes a view as a parameter with the purpose of identifying which view is for the question on 
	 * that particular type of question and setting that view to the correct image.
	 * @param view Image view used in question which can be anything from text to an image
	 */
	void setQuestionView(ImageView view) {
		log("setQuestionView");
		// Valid for types 1 to 8, which map to entries 0 to 7.
		view.setImageResource(questionDrawables[type-1]);//type-1 because enumerations start at 1 and array at 0
	}

	/**
	 * Takes a view as a parameter with the purpose of identifying which view is for the answer on 
	 * that particular type of question and setting that view to the correct image.
	 * @param view Image view used in question which can be anything from text to an image
	 */
	void setAnswerView(TextView view) {
		log("setAnswerView");
		view.setCompoundDrawables(null, null, null, null);
		view.setBackground(null);
		if(type==1||type==2) {//Multiply or Add						
			view.setTextColor(ContextCompat.getColor(mcontext, R.color.black));
			view.setTextSize(TypedValue.COMPLEX_UNIT_PX, mcontext.getResources().getDimension(R.dimen.ansbig));
			view.setText(String.format(Locale.getDefault(), "%d",answer));
		}else if(type==3) {//SameShape
			answerShapeColour=rand.nextInt(draws[0].length);
			// newDrawable().mutate() gives this view its own instance, so state changes on it do
			// not reach the shared entry in draws.
			view.setBackground(draws[answer][answerShapeColour].getConstantState().newDrawable().mutate());
			view.setText("");
		} else if (type == 4) {//SameColour									
			answerShapeColour=rand.nextInt(draws.length);	
			view.setBackground(draws[answerShapeColour][answer].getConstantState().newDrawable().mutate());
			view.setText("");
		}else if (type==5) {
			view.setTextColor(ContextCompat.getColor(mcontext, R.color.black));
			view.setBackground(mcontext.getResources().getDrawable(R.drawable.reflect_left));
			view.setText(threeLetterWords.get(answer));
			view.setTextSize(TypedValue.COMPLEX_UNIT_PX, mcontext.getResources().getDimension(R.dimen.anssmall));
		}else if (type==6) {
			view.setTextColor(ContextCompat.getColor(mcontext, R.color.black));
			view.setBackground(mcontext.getResources().getDrawable(R.drawable.reflect_down));
			view.setText(threeLetterWords.get(answer));
			view.setTextSize(TypedValue.COMPLEX_UNIT_PX, mcontext.getResources().getDimension(R.dimen.anssmall));
		}else if(type==7) {
			view.setBackground(ContextCompat.getDrawable(mcontext,R.drawable.question_target));
			view.setText("");
		}else if(type==8) {
			view.setBackground(ContextCompat.getDrawable(mcontext,R.drawable.question_rest));
			view.setText("");
		}
	}
	
	/**
	 * Takes a list of view(s) as a parameter with the purpose of identifying the options of that particular question
	 * and setting those views to the correct options/images.
	 * @param views Option views; the first 7 are filled from numbers[], which is shuffled in GenerateQuestion()
	 */
	void setOptionViews(ArrayList<TextView> views) {
		log("setOptionViews");
		//generate 2 random numbers for the answer implementation when type is 3 or 4
		int ansShapeOfst1 = rand.nextInt(7);
		int ansShapeOfst2 = getRandomExc(7,ansShapeOfst1);
		for (int i=0; i<7; i++) {
			// The text keeps numbers[i]. checkAnswer parses it for types 1 to 4, and select looks
			// for "0" in type 7; types 5, 6 and 8 overwrite it below.
			views.get(i).setText(String.format(Locale.getDefault(), "%d", numbers[i]));	
			views.get(i).setClickable(true);//Initialisation
			views.get(i).setRotation(0);//To reset rotation done for qtype4
			views.get(i).setScaleX(1);//To reset MirrorX done for qtype5
			views.get(i).setScaleY(1);//To reset MirrorY done for qtype6
			
			if(type == 1 || type == 2) {//Multiply or Add | set display		
				views.get(i).setTextColor(ContextCompat.getColor(mcontext, R.color.black));
				views.get(i).setBackground(ContextCompat.getDrawable(mcontext,R.drawable.ring_black_thicker_bitmap));
			}else if (type == 3) {//SameShape
				views.get(i).setTextColor(ContextCompat.getColor(mcontext, R.color.tpwhite));
				
				Drawable ring=ContextCompat.getDrawable(mcontext,R.drawable.ring_black_thicker_bitmap);
				Drawable shp=null;
				
				// Only the two random positions ansShapeOfst1 and ansShapeOfst2 use
				// answerShapeColour as the column. Every other option gets a different column.
				// These positions do not depend on answerIndex1 or answerIndex2.
				if (i==ansShapeOfst1 || i==ansShapeOfst2) {
					shp=draws[numbers[i]][answerShapeColour];		
				}else {
					int r=getRandomExc(draws[numbers[i]].length, answerShapeColour);
					shp=draws[numbers[i]][r];
				}

				// This acts on the instance stored in draws, not a copy, so full opacity carries
				// over to later uses of that entry.
				shp.setAlpha(255);//Reset alpha
				LayerDrawable ldBackground = new LayerDrawable(new Drawable[]{ring, shp});
				views.get(i).setBackground(ldBackground);
			} else if (type == 4) {//SameColour
				views.get(i).setTextColor(ContextCompat.getColor(mcontext, R.color.tpwhite));
				
				Drawable ring=ContextCompat.getDrawable(mcontext,R.drawable.ring_black_thicker_bitmap);
				Drawable shp=null;
				
				if (i==ansShapeOfst1 || i==ansShapeOfst2) {
					shp=draws[answerShapeColour][numbers[i]];		
				}else {
					// Any row except answerShapeColour, so only the two chosen positions share it.
					int r=getRandomExc(draws.length,answerShapeColour);	
					shp=draws[r][numbers[i]];
				}
				
				shp.setAlpha(255);//Reset alpha
				LayerDrawable ldBackground = new LayerDrawable(new Drawable[]{ring, shp});
				views.get(i).setBackground(ldBackground);
				
				//Randomly assign the rotation
				Random rand = new Random();
				views.get(i).setRotation(rand.nextInt(8)*45);
			}else if (type==5) {
				views.get(i).setTextColor(ContextCompat.getColor(mcontext, R.color.black));
				views.get(i).setBackground(ContextCompat.getDrawable(mcontext,R.drawable.ring_black_thicker_bitmap));
				views.get(i).setScaleX(-1);
				if(numbers[i] == answer){//correct answer
					views.get(i).setText(threeLetterWords.get(answer));
				}else if(numbers[i] > -5 && numbers[i] < 0){
					views.get(i).setText(wordVariations[-numbers[i]]);
				}else if(numbers[i] == -5){
					views.get(i).setText(threeLetterWords.get(answer));
					views.get(i).setScaleX(1);
				}else if(numbers[i] == -6) {
					views.get(i).setText(threeLetterWords.get(answer));
					views.get(i).setScaleX(1);
					views.get(i).setScaleY(-1);
				}
			}else if (type==6) {
				views.get(i).setTextColor(ContextCompat.getColor(mcontext, R.color.black));
				views.get(i).setBackground(ContextCompat.getDrawable(mcontext,R.drawable.ring_black_thicker_bitmap));
				views.get(i).setScaleY(-1);
				if(numbers[i] == answer){//correct answer
					views.get(i).setText(threeLetterWords.get(answer));
				}else if(numbers[i] > -5 && numbers[i] < 0){
					views.get(i).setText(wordVariations[-numbers[i]]);
				}else if(numbers[i] == -5){
					views.get(i).setText(threeLetterWords.get(answer));
					views.get(i).setScaleY(1);
				}else if(numbers[i] == -6) {
					views.get(i).setText(threeLetterWords.get(answer));
					views.get(i).setScaleY(1);
					views.get(i).setScaleX(-1);
				}
			} else if (type==7) {
				views.get(i).setTextColor(ContextCompat.getColor(mcontext, R.color.tpwhite));
				
				Drawable ring=ContextCompat.getDrawable(mcontext,R.drawable.ring_black_thicker_bitmap);
				Drawable shp=null;
				
				if (numbers[i]==0) {//Circle including target
					shp=ContextCompat.getDrawable(mcontext,R.drawable.question_target);	//Draw target with circle
				}else {//Circle excluding target
					shp=ContextCompat.getDrawable(mcontext,R.color.tpwhite);
				}
				
				LayerDrawable ldBackground = new LayerDrawable(new Drawable[]{ring, shp});
				views.get(i).setBackground(ldBackground);
			} else if (type==8) {
				views.get(i).setBackground(null);	
				views.get(i).setText("");
			}
		}
	}

	/**
	 * Takes the clicked view and Option views array list as parameters. If the clicked option view
	 * has the "ring_black_thicker_bitmap" background (unselected) and selectedCount is less than
	 * answerCount it is marked as selected and selectedCount is incremented. If it has the
	 * "ring_blue_thicker_bitmap" background (selected) it is unselected and selectedCount is decremented.
	 *
	 * @param v View to store the clicked view
     * @param optTV Option views array list containing ids, texts and background images
	 */
	void select(View v, ArrayList<TextView> optTV) {
		log("ClickSuccessful");

		TextView tv=(TextView) v;
		// Selection state lives only in the ring drawable: black means free, blue means chosen.
		// checkSelections reads the same rings, so a new background must keep the ring as the
		// whole background or as layer 0.
		Drawable drawCur=null,drawCur2=null;
		// Check the type first. For types 1, 2, 5, 6, the ring is the whole background
		// while for types 3 4 7 it is the first layer and the shape the second layer.
		// For 8, no answer required.
		if (type==1 || type==2|| type==5|| type==6) {
			drawCur=tv.getBackground();
		} else if (type==3 || type==4 || type ==7) {
			LayerDrawable background = (LayerDrawable)tv.getBackground();
			drawCur=background.getDrawable(0);
			drawCur2=background.getDrawable(1);
		} else {
			drawCur=ContextCompat.getDrawable(mcontext, R.drawable.back);
			drawCur2=ContextCompat.getDrawable(mcontext, R.drawable.back);
		}

		// Next check the current option view if it's is the same drawable as the default
		// ring_black_thicker_bitmap i.e. unselected AND selectedCount is less than answerCount
		if(areDrawablesIdentical(drawCur, ContextCompat.getDrawable(mcontext, R.drawable.ring_black_thicker_bitmap))&&selectedCount<answerCount) {
            //The clicked view is unselected AND selectedCount is less than answerCount.
			Drawable blue =ContextCompat.getDrawable(mcontext,R.drawable.ring_blue_thicker_bitmap);
            // First set the selected option background to ring_blue_thicker_bitmap for the different types
			if (type==1 || type==2 || type==5 || type==6) {
				tv.setBackground(blue);
			} else if (type==3 || type==4) {
				// Layer 1 is reused so the shape survives the change of ring.
				LayerDrawable ldBackground = new LayerDrawable(new Drawable[]{blue, drawCur2});
				tv.setBackground(ldBackground);
			} else if (type==7) {
				// The target is recognised by its text 0, in the locale's digits as setOptionViews
				// writes it or as "0" once moved. After it is cleared, the text becomes "-1",
				// which checkAnswer counts as done.
				if(Integer.parseInt(tv.getText().toString()) == 0) {//Target
					v.setClickable(false);
					tv.setBackground(null);
					tv.setText("-1");//Indicate empty
					
					if(selectedCount<6) {//Move the target to the next option
						// Finds the option holding the next value in the sequence. This relies on
						// optTV having the same order as numbers, as setOptionViews fills them.
						// The target visits values 1 to 6 in turn, so the seventh target click
						// brings selectedCount to answerCount 7.
						int index = Arrays.asList(numbers).indexOf(selectedCount+1);

						Drawable ring=ContextCompat.getDrawable(mcontext,R.drawable.ring_black_thicker_bitmap);
						Drawable shp=ContextCompat.getDrawable(mcontext,R.drawable.question_target);
						LayerDrawable ldBackground = new LayerDrawable(new Drawable[]{ring, shp});
						optTV.get(index).setBackground(ldBackground);
						optTV.get(index).setText("0");
					}
				} else {
					selectedCount--;//Decrement selectedCount since clicking on any other than target fires the incrementation process which should not be for this case
				}
			}
            // After background is set, increment selectedCount
			selectedCount++;

		}else if(areDrawablesIdentical(drawCur, ContextCompat.getDrawable(mcontext, R.drawable.ring_blue_thicker_bitmap))) {
            // In the case that the current option view is a ring_blue_thicker_bitmap, i.e. has been selected previously,
            // the selected number/shape should be unselected and the current option view should have the original black ring background
			Drawable blk =ContextCompat.getDrawable(mcontext,R.drawable.ring_black_thicker_bitmap);
            // First set the unselected option background to ring_black_thicker_bitmap
			if (type==1 || type==2|| type==5|| type==6) {
				tv.setBackground(blk);
			} else if (type==3 || type==4) {
				LayerDrawable ldBackground = new LayerDrawable(new Drawable[]{blk, drawCur2});
				tv.setBackground(ldBackground);
			}
			// After background is set, decrement selectedCount
			selectedCount--;
		}else {//Unselected option clicked while all answers are already selected; selectedCount is left unchanged
            //For the word questions the clicked option replaces the previous selection
            if(type==6||type==5) {
                //Set all views to black before making the last clicked option blue to ensure all others get reset
                for(TextView tvs:optTV) {
                    tvs.setBackground(ContextCompat.getDrawable(mcontext,R.drawable.ring_black_thicker_bitmap));
                }
                tv.setBackground(ContextCompat.getDrawable(mcontext,R.drawable.ring_blue_thicker_bitmap));
            }
		}
	}

	/**
	 * Call method to be utilised after every selection to check if the answerCount requirement is complete
	 *
	 * @return true if number of selected views equals answerCount
	 */
	Boolean completedAnswering() {
		// Type 8 is complete immediately, type 7 only after all seven target clicks.
		return (selectedCount==answerCount);//true if answered all
	}
	
	/**
	 * Extracts the texts on views with blue background into a string list and checks them
	 * against the correct answer
	 * @param optTV Option views; they are all made non-clickable by this method
	 * @return true if the selected answers are correct
	 */
	Boolean checkSelections(ArrayList<TextView> optTV) {
		log("checkSelections");
		ArrayList<TextView> views = new ArrayList<TextView>();
		ArrayList<String> answers = new ArrayList<String>();
		
		//check each view one by one and if it's blue, add it to list of answered views
		for(int i=0; i<7;i++) {
			optTV.get(i).setClickable(false);
			
			Drawable drawCur=null;
			if (type==1 || type==2|| type==5|| type==6) {
				drawCur=optTV.get(i).getBackground();
			} else if (type==3 || type==4) {
				LayerDrawable background = (LayerDrawable) optTV.get(i).getBackground();
				drawCur=background.getDrawable(0);
			} else if (type==7) {
				views.add(optTV.get(i));
				answers.add(optTV.get(i).getText().toString());
				drawCur=ContextCompat.getDrawable(mcontext, R.drawable.back);
			} else {
				drawCur=ContextCompat.getDrawable(mcontext, R.drawable.back);// do nothing
			}

			if(areDrawablesIdentical(drawCur, ContextCompat.getDrawable(mcontext, R.drawable.ring_blue_thicker_bitmap))) {//If any option is blue currently
				log("Drawables are identical");
				views.add(optTV.get(i));
				answers.add(optTV.get(i).getText().toString());
			}		
		}
		
		//Check to make sure that user selected the correct number of answers
		if (answers.size() != answerCount) {
			log("incorrect");
            return false;//user selected wrong number of answers
		}
		
		//Check to make sure user selected correct answer(s)
		if (checkAnswer(answers, views)) {
            log("Correct");
			return true;
		}
		
		log("incorrect");
		return false;
	}

	/**
	 * Uses the submitted answers vs correct answer for that type to see whether everything is correct
	 * NOTE : The views are only needed for the reflection questions
	 * @param answers String array list of submitted answers
	 * @param views TextView array list of the views containing the answers
	 * @return true if answer is correct for given type else false
	 */
	private Boolean checkAnswer(ArrayList<String> answers, ArrayList<TextView> views) {
		Boolean result = false;
		if (type==5) {// Mirrored horizontally
            // Text alone cannot decide, because options -5 and -6 show the same word. The clicked
            // view must also carry the horizontal-only mirror that the correct option gets.
            if(answers.get(0).equals(threeLetterWords.get(answer)) && views.get(0).getScaleX() == -1 && views.get(0).getScaleY() == 1){
                result = true;
            }
		} else if (type==6) {// Mirrored vertically
            // Same as type 5 with the axes swapped: only the vertically mirrored copy counts.
            if(answers.get(0).equals(threeLetterWords.get(answer))&& views.get(0).getScaleX() == 1 && views.get(0).getScaleY() == -1){
                result = true;
            }
		} else if (type==7) {
			// For type 7 checkSelections adds every option, so all seven texts must be "-1",
			// meaning every target position has been cleared.
			answers.removeAll(Collections.singleton("-1"));//Remove only the instances of "-1"
            result = answers.size() == 0;//Every target must have been cleared
		} else if (type==8) {//Rest question, nothing to answer
            result = true;
		}else{//For all the other question types
			int num0 = Integer.parseInt(answers.get(0));//parse the first element
			int num1 = Integer.parseInt(answers.get(1));//parse the second element
			switch (type) {
				case 1:
					if(num0*num1 == answer){//indicates success
						result = true;
					}
					break;
				case 2:
					if(num0+num1 == answer){//indicates success
						result = true;
					}
					break;
				case 3:
					if(num0 == answer && num1 == answer){//indicates success
						result = true;
					}
					break;
				case 4:
					if(num0 == answer && num1 == answer){//indicates success
						result = true;
					}
					break;
			}
		}
		return result;
	}

	/**
	 * Takes 2 drawables and compares them to see whether they are identical
	 * @param d1 1st drawable for comparison 
	 * @param d2 2nd drawable for comparison
	 * @return true if the two drawables compared equal or have the same bitmap content for both
	 */
    private static boolean areDrawablesIdentical(Drawable d1, Drawable d2) {
        // Both drawables must be non-null. A null constant state on d1 falls through to the pixel
        // comparison.
        Drawable.ConstantState state1 = d1.getConstantState();
        Drawable.ConstantState state2 = d2.getConstantState();
        // If the constant state is identical, they are using the same drawable resource
        // However, the opposite is not necessarily true.
        return (state1 != null && state1.equals(state2))
                || getBitmap(d1).sameAs(getBitmap(d2));
    }
	
	private static Bitmap getBitmap(Drawable drawable) {
		Bitmap bmp;
		if (drawable instanceof BitmapDrawable){
		    bmp = ((BitmapDrawable) drawable).getBitmap();
		} else {
		    // Drawables without an intrinsic size, such as colour fills, are rendered at 1x1 so
		    // createBitmap gets positive dimensions. setBounds below changes the bounds of the
		    // passed drawable itself.
		    final int intrinsicWidth = drawable.getIntrinsicWidth();
		    final int intrinsicHeight = drawable.getIntrinsicHeight();
		    bmp = Bitmap.createBitmap(intrinsicWidth > 0 ? intrinsicWidth : 1,
                    intrinsicHeight > 0 ? intrinsicHeight : 1,
                    Bitmap.Config.ARGB_8888);
		    final Canvas canvas = new Canvas(bmp);
		    drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
		    drawable.draw(canvas);
		}
		return bmp;
	}

	/**
	 * Accessor method to obtain type enum of current question
	 *
	 * @return Type enum of question
	 */
	int getType() {
        log("getType");
		return type;
	}

	/**
	 * Vertical "tremble" animation of correct options displayed to assist user
	 *
	 * @param optTV TextViews for which the animation is to be created
	 */
	void showHint(final ArrayList<TextView> optTV) {
		// answerIndex1 and answerIndex2 point at where numbers[0] and numbers[1] ended after the
		// shuffle. For types 5 and 6 only numbers[0] holds the correct word. Types 7 and 8 get no
		// hint.
		if(type<=4) {//Type 1-4, two options
			final TextView tv1 = optTV.get(answerIndex1);
			final TextView tv2 = optTV.get(answerIndex2);
			ObjectAnimator anim1 = ObjectAnimator.ofFloat(tv1,"y",tv1.getY(),tv1.getY()+0.2f*tv1.getHeight());
			ObjectAnimator anim2 = ObjectAnimator.ofFloat(tv2,"y",tv2.getY(),tv2.getY()+0.2f*tv2.getHeight());

			AnimatorSet as = new AnimatorSet();

			//Disable option views during animation
			as.addListener(new AnimatorListenerAdapter()
			{
				@Override
				public void onAnimationStart(Animator animation)
				{
					super.onAnimationStart(animation);
					// Options stay disabled while moving so a click cannot land mid-animation.
					// onAnimationEnd re-enables every option in the list.
					for(TextView tv:optTV) {
						tv.setClickable(false);
					}
				}

				@Override
				public void onAnimationEnd(Animator animation) { //Animation Complete and Check
					super.onAnimationEnd(animation);
					for(TextView tv:optTV) {
						tv.setClickable(true);
					}
				}
			});

			as.playTogether(anim1,anim2);
			as.setDuration(400);
			// Two full sine cycles in 400 ms move the views up and down by up to 20% of their
			// height and end at the start position.
			as.setInterpolator(new CycleInterpolator(2));
			as.start();
		}else if(type<=6) {//Type 5-6, one options
			final TextView tv = optTV.get(answerIndex1);
			ObjectAnimator anim = ObjectAnimator.ofFloat(tv,"y",tv.getY(),tv.getY()+0.2f*tv.getHeight());

			//Disable option views during animation
			anim.addListener(new AnimatorListenerAdapter()
			{
				@Override
				public void onAnimationStart(Animator animation)
				{
					super.onAnimationStart(animation);
					for(TextView tv:optTV) {
						tv.setClickable(false);
					}
				}

				@Override
				public void onAnimationEnd(Animator animation) { //Animation Complete and Check
					super.onAnimationEnd(animation);
					for(TextView tv:optTV) {
						tv.setClickable(true);
					}
				}
			});

			anim.setDuration(400);
			anim.setInterpolator(new CycleInterpolator(2));
			anim.start();
		}
	}
}
