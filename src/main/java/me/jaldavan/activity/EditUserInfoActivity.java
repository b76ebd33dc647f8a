/*
 * Shows the logged-in user's profile as an editable form and sends the edited profile to the
 * server. onCreate loads the user and fills each row from its stored codes, turning them into
 * display text through DataUtils. Each row's click handler opens a wheel picker built in
 * onCreateDialog by numeric id. Confirming a picker writes the chosen index or value back into the
 * shared user object and updates the row's text. submit then validates that object and uploads it,
 * and the user leaves the screen once the call completes.
 */
package me.jaldavan.activity;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

import me.jaldavan.R;
import me.jaldavan.activity.base.BaseActivity;
import me.jaldavan.api.ApiResult;
import me.jaldavan.api.BaseCallBack;
import me.jaldavan.api.UserApi;
import me.jaldavan.entity.District;
import me.jaldavan.entity.User;
import me.jaldavan.util.DataUtils;
import me.jaldavan.util.StringUtils;
import me.jaldavan.util.ValidateUtils;
import me.jaldavan.util.ViewUtils;
import me.jaldavan.util.helper.AndroidBug5497Workaround;
import me.jaldavan.view.LoopView;
import me.jaldavan.view.ScrollPicker;
import me.jaldavan.view.filter.EmojiFilter;
import me.jaldavan.view.filter.EnterFilter;
import me.jaldavan.view.filter.LengthFilter;
import me.jaldavan.view.font.EditText;
import me.jaldavan.view.font.TextView;

public class EditUserInfoActivity extends BaseActivity {

  /**
   * The nickname field is the only free-text input; every other row is read-only text set by a
   * picker.
   */
  private EditText editNick;
  private TextView tvHeight,
      tvWeight,
      tvMarriage,
      tvChildren,
      tvIndustry,
      tvLocation,
      tvIncome,
      tvConstellation,
      tvSmoke,
      tvDrink,
      tvFaith,
      tvBirthPlace,
      tvExpectMarryTime,
      tvSingleChild,
      tvNation;
  /**
   * Container for the children row; it is shown only when the marital status index is above 0,
   * both at load time and after the marriage picker is confirmed.
   */
  private View layoutChildren;

  /**
   * Edited in place by every picker's OK handler. The values are sent only when submit runs.
   */
  private User user;
  private UserApi userApi;

  /**
   * Holds the city column that the location picker is showing at the moment. It is a field because
   * the province listener replaces the column, and the OK handler must read the column that is
   * currently displayed.
   */
  LoopView cityView = null;

  /**
   * The layout must be set before initLayout, because findViewById returns nothing until the
   * content view exists. The user must also be loaded first, because initInfo reads it straight
   * away.
   */
  @Override protected void onCreate(@Nullable Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setTransparentStatusBarVersion(23);
    setContentView(R.layout.activity_edit_user_info);
    userApi = new UserApi(mContext);
    user = UserApi.getLoginUser();
    initLayout();
    // fix the soft keyboard block some view
    AndroidBug5497Workaround.assistActivity(this);
  }

  private void initLayout() {
    editNick = (EditText) findViewById(R.id.edit_nick);

    tvHeight = (TextView) findViewById(R.id.tv_height);
    tvWeight = (TextView) findViewById(R.id.tv_weight);
    tvConstellation = (TextView) findViewById(R.id.tv_constellation);
    tvNation = (TextView) findViewById(R.id.tv_nation);
    tvIncome = (TextView) findViewById(R.id.tv_income);
    tvMarriage = (TextView) findViewById(R.id.tv_marriage);
    layoutChildren = findViewById(R.id.layout_children);
    tvChildren = (TextView) findViewById(R.id.tv_children);
    tvIndustry = (TextView) findViewById(R.id.tv_industry);
    tvLocation = (TextView) findViewById(R.id.tv_location);
    tvBirthPlace = (TextView) findViewById(R.id.tv_birth_place);
    tvExpectMarryTime = (TextView) findViewById(R.id.tv_expect_marry_time);
    tvDrink = (TextView) findViewById(R.id.tv_drink);
    tvSmoke = (TextView) findViewById(R.id.tv_smoke);
    tvFaith = (TextView) findViewById(R.id.tv_faith);
    tvSingleChild = (TextView) findViewById(R.id.tv_single_child);

    // Filters are added to the nickname field in this order: line breaks, a 20-character cap, and
    // emoji.
    editNick.addFilter(new EnterFilter());
    editNick.addFilter(new LengthFilter(20));
    editNick.addFilter(new EmojiFilter());//禁止输入emoji表情
    initInfo();
  }

  /**
   * Each row is filled only when its stored code is set; the code treats a negative value as
   * unset, and for weight it also treats zero as unset. Rows that are skipped keep the layout's
   * default text.
   */
  private void initInfo() {
    if (StringUtils.isNotEmpty(user.getNick())) editNick.setText(user.getNick());
    // Income being at least 0 gates the whole block: income, marriage, children, industry, height
    // and location are filled only when income is set.
    if (user.getIncome() >= 0) {
      setInfoViewValue(tvIncome, DataUtils.getIncome(user.getIncome()));
      setInfoViewValue(tvMarriage, DataUtils.getMarriage(user.getMarriage()));
      // A marital status above 0 reveals the children row. This happens in a Runnable posted 300
      // ms later on the looper of the thread that runs onCreate, and the row's text is set at that
      // point.
      if (user.getMarriage() > 0) {
        new Handler().postDelayed(new Runnable() {
          @Override public void run() {
            ViewUtils.visibleAnimator(layoutChildren, 1, 200);
            setInfoViewValue(tvChildren, DataUtils.getHasChild(user.getHasChild()));
          }
        }, 300);
      }
      setInfoViewValue(tvIndustry, DataUtils.getUserOccupation(user));
      setInfoViewValue(tvHeight, user.getHeight() + "cm");
      // getAddress is expected to return at least two names, province then city, which are joined
      // with a space for the location row.
      String[] names = DataUtils.getAddress(user.getAddress());
      setInfoViewValue(tvLocation, names[0] + " " + names[1]);
    }

    if (user.getWeight() > 0) setInfoViewValue(tvWeight, user.getWeight() + "kg");
    if (user.getConstellation() >= 0) {
      setInfoViewValue(tvConstellation, DataUtils.getConstellation(user.getConstellation()));
    }
    if (user.getNation() >= 0) {
      setInfoViewValue(tvNation, DataUtils.getNation(user.getNation()));
    }
    if (user.getBirthPlace() >= 0) {
      setInfoViewValue(tvBirthPlace, DataUtils.getProvince(user.getBirthPlace()));
    }

    if (user.getExpectMarryTime() >= 0) {
      setInfoViewValue(tvExpectMarryTime, DataUtils.getExpectMarryTime(user.getExpectMarryTime()));
    }
    if (user.getDrink() >= 0) {
      setInfoViewValue(tvDrink, DataUtils.getDrink(user.getDrink()));
    }
    if (user.getSmoke() >= 0) {
      setInfoViewValue(tvSmoke, DataUtils.getDrink(user.getSmoke()));
    }
    if (user.getFaith() >= 0) {
      setInfoViewValue(tvFaith, DataUtils.getFaith(user.getFaith()));
    }

    if (user.getSingleChild() >= 0) {
      setInfoViewValue(tvSingleChild, DataUtils.isSingleChild(user.getSingleChild()));
    }
  }

  /**
   * The current nickname text, trimmed, is copied into the user; all other fields already hold
   * whatever the pickers wrote. Nothing is sent unless ValidateUtils accepts the whole object.
   */
  public void submit(View view) {
    ViewUtils.preventMultipleClicks(view);
    String nick = editNick.getText().toString().trim();
    user.setNick(nick);
    user.setImgUrl(user.getImgUrl());

    if (ValidateUtils.validateUserInfo(user)) {
      userApi.updateUserInfo(user).exec(new BaseCallBack() {
        // When the request finishes, onComplete leaves the screen through onBackPressed, so it
        // also follows the clearTop rule there, and then hands the result on to BaseCallBack.
        @Override public void onComplete(ApiResult apiResult) {
          EditUserInfoActivity.this.onBackPressed();
          super.onComplete(apiResult);
        }
      });
    }
  }

  /**
   * Every click handler below blocks repeated taps and then opens one picker by id. The ids match
   * the cases in onCreateDialog: 1 income, 2 height, 3 marriage, 4 children, 5 industry, 6
   * location, 7 weight, 8 constellation, 9 nation, 10 birth place, 11 marriage time, 12 drink, 13
   * smoke, 14 faith, 15 single child.
   */
  public void onClickIncome(View view) {
    ViewUtils.preventMultipleClicks(view);
    showDialog(1);
  }

  public void onClickSingleChild(View view) {
    ViewUtils.preventMultipleClicks(view);
    showDialog(15);
  }

  public void onClickFaith(View view) {
    ViewUtils.preventMultipleClicks(view);
    showDialog(14);
  }

  public void onClickSmoke(View view) {
    ViewUtils.preventMultipleClicks(view);
    showDialog(13);
  }

  public void onClickDrink(View view) {
    ViewUtils.preventMultipleClicks(view);
    showDialog(12);
  }

  public void onClickExpectMarryTime(View view) {
    ViewUtils.preventMultipleClicks(view);
    showDialog(11);
  }

  public void onClickConstellation(View view) {
    ViewUtils.preventMultipleClicks(view);
    showDialog(8);
  }

  public void onClickNation(View view) {
    ViewUtils.preventMultipleClicks(view);
    showDialog(9);
  }

  public void onClickHeight(View view) {
    ViewUtils.preventMultipleClicks(view);
    showDialog(2);
  }

  public void onClickWeight(View view) {
    ViewUtils.preventMultipleClicks(view);
    showDialog(7);
  }

  public void onClickMarriage(View view) {
    ViewUtils.preventMultipleClicks(view);
    showDialog(3);
  }

  public void onClickChildren(View view) {
    ViewUtils.preventMultipleClicks(view);
    showDialog(4);
  }

  public void onClickIndustry(View view) {
    ViewUtils.preventMultipleClicks(view);
    showDialog(5);
  }

  public void onClickLocation(View view) {
    ViewUtils.preventMultipleClicks(view);
    showDialog(6);
  }

  public void onClickBirthPlace(View view) {
    ViewUtils.preventMultipleClicks(view);
    showDialog(10);
  }

  /**
   * Under the Activity managed-dialog API, showDialog calls this method only the first time it
   * sees an id and then reuses the same dialog. Each picker's starting position is therefore taken
   * from the user as it was when that picker was first opened. An id not listed here goes to the
   * superclass.
   */
  @Override protected Dialog onCreateDialog(int id) {
    switch (id) {
      case 1:
        final LoopView loopView = new LoopView(mContext);
        loopView.setValues(DataUtils.incomeList);
        loopView.setCyclic(false);
        // An income that is not set, and so negative, starts the wheel at index 1 instead of 0.
        // The confirmed wheel index is stored directly as the income code.
        setLoopViewDefaultIndex(loopView, user.getIncome(), 1);
        ScrollPicker picker = new ScrollPicker(mContext) {
          @Override protected void onOkButtonClicked(ScrollPicker ctDialog) {
            super.onOkButtonClicked(ctDialog);
            String str = loopView.getCurrentValue();
            setInfoViewValue(tvIncome, str);
            user.setIncome(loopView.getCurrentIndex());
          }
        };
        picker.addLoopView(loopView);
        return picker;
      case 2:
        // The list holds 140 to 230 cm, which is 91 entries. A height outside that range, such as
        // the unset value 0, makes "0cm" absent, so indexOf returns -1 and the wheel starts at
        // "170cm", index 30.
        List<String> hightList = new ArrayList<>();
        for (int i = 140; i < 231; i++) {
          hightList.add(i + "cm");
        }
        final LoopView heightView = new LoopView(mContext);
        heightView.setValues(hightList);
        heightView.setCyclic(false);
        setLoopViewDefaultIndex(heightView, hightList.indexOf(user.getHeight() + "cm"),
            hightList.indexOf("170cm"));
        picker = new ScrollPicker(mContext) {
          @Override protected void onOkButtonClicked(ScrollPicker ctDialog) {
            super.onOkButtonClicked(ctDialog);
            String str = heightView.getCurrentValue();
            // Removes the suffix to get the number back; for example "172cm".split("cm")[0] gives
            // "172", and 172 is stored.
            int height = Integer.parseInt(str.split("cm")[0]);
            setInfoViewValue(tvHeight, str);
            user.setHeight(height);
          }
        };
        picker.addLoopView(heightView);
        return picker;
      case 3:
        final LoopView marriageView = new LoopView(mContext);
        marriageView.setValues(DataUtils.marriageList);
        marriageView.setCyclic(false);
        // Marriage uses the wheel index as its code, and an unset value starts the wheel at index
        // 0.
        setLoopViewDefaultIndex(marriageView, user.getMarriage(), 0);
        picker = new ScrollPicker(mContext) {
          @Override protected void onOkButtonClicked(ScrollPicker ctDialog) {
            super.onOkButtonClicked(ctDialog);
            int i = marriageView.getCurrentIndex();
            // Index 0 hides the children row and any higher index shows it. The row text then
            // comes from the saved hasChild code, not from anything picked in this dialog.
            if (i > 0) {
              ViewUtils.visibleAnimator(layoutChildren, 1, 200);
              setInfoViewValue(tvChildren, DataUtils.getHasChild(user.getHasChild()));
            } else {
              ViewUtils.goneAnimator(layoutChildren, 1, 200);
            }

            String str = marriageView.getCurrentValue();
            setInfoViewValue(tvMarriage, str);
            user.setMarriage(marriageView.getCurrentIndex());
          }
        };
        picker.addLoopView(marriageView);
        return picker;
      case 4:
        final LoopView childrenView = new LoopView(mContext);
        childrenView.setValues(DataUtils.childList);
        childrenView.setCyclic(false);
        setLoopViewDefaultIndex(childrenView, user.getHasChild(), 0);
        picker = new ScrollPicker(mContext) {
          @Override protected void onOkButtonClicked(ScrollPicker ctDialog) {
            super.onOkButtonClicked(ctDialog);
            String str = childrenView.getCurrentValue();
            setInfoViewValue(tvChildren, str);
            user.setHasChild(childrenView.getCurrentIndex());
          }
        };
        picker.addLoopView(childrenView);
        return picker;
      case 5:
        // Industry picker with two columns: the industry wheel, plus an occupation wheel at column
        // 1 whose entries depend on the chosen industry.
        final LoopView industrysLoopView = new LoopView(mContext);
        industrysLoopView.setValues(DataUtils.getIndustrys());
        industrysLoopView.setCyclic(false);
        setLoopViewDefaultIndex(industrysLoopView, user.getIndustry(), 0);
        picker = new ScrollPicker(mContext) {
          @Override protected void onOkButtonClicked(ScrollPicker ctDialog) {
            super.onOkButtonClicked(ctDialog);
            String industrysStr = industrysLoopView.getCurrentValue();
            // Reads the occupation through getLoopViewAt(1), not through a captured variable,
            // because the listener below replaces that column whenever the industry changes.
            String occupationStr = ctDialog.getLoopViewAt(1).getCurrentValue();

            // The row shows the two names joined by a middle dot. Industry is saved as an index
            // and profession as the occupation text.
            setInfoViewValue(tvIndustry, industrysStr + "·" + occupationStr);
            user.setIndustry(industrysLoopView.getCurrentIndex());
            user.setProfession(occupationStr);
          }
        };
        picker.addLoopView(industrysLoopView);
        picker.addLoopView(
            getOccupationLooperView(DataUtils.getOccupations(user.getIndustry()),
                user.getProfession()));

        final ScrollPicker finalPicker = picker;
        // When the industry wheel moves, column 1 is removed and rebuilt with that industry's
        // occupations.
        industrysLoopView.setOnChangeListener(new LoopView.OnChangeListener() {
          @Override public void onChange(int index, String value) {
            finalPicker.removeLoopView(1);
            // The saved profession is kept as the starting choice only when the wheel lands on the
            // user's saved industry. Any other industry passes null, so its occupation wheel
            // starts at index 0.
            String s = (user.getIndustry() == index) ? user.getProfession() : null;
            finalPicker.addLoopView(getOccupationLooperView(DataUtils.getOccupations(index), s));
          }
        });

        return picker;
      case 6:
        ArrayList<String> provinceList = new ArrayList<>();
        for (District district : DataUtils.districts) {
          provinceList.add(district.getName());
        }
        final LoopView provinceView = new LoopView(mContext);
        provinceView.setValues(provinceList);
        provinceView.setCyclic(false);
        // Addresses are stored as provinceId * 1000 + cityId, so integer division gives the
        // province id back; 11005 / 1000 is 11. indexOf then finds the province by that id,
        // assuming District equality compares ids, and a miss gives -1, which falls back to index
        // 0.
        District district = new District(user.getAddress() / 1000);
        setLoopViewDefaultIndex(provinceView, DataUtils.districts.indexOf(district), 0);

        picker = new ScrollPicker(mContext) {
          @Override protected void onOkButtonClicked(ScrollPicker ctDialog) {
            super.onOkButtonClicked(ctDialog);
            String province = provinceView.getCurrentValue();
            String city = ctDialog.getLoopViewAt(1).getCurrentValue();
            setInfoViewValue(tvLocation, province + " " + city);

            // Ids are looked up in DataUtils.districts by wheel position, so the wheel entries
            // must stay in the same order as that list, which is how they were built above.
            District district = DataUtils.districts.get(provinceView.getCurrentIndex());
            int provinceId = district.getId();
            // Uses the cityView field because the province listener may have replaced the city
            // column after this dialog was built.
            int cityId = district.getChild().get(cityView.getCurrentIndex()).getId();
            // Packs the two ids into one int; province 11 with city 5 gives 11005. This only
            // decodes correctly while city ids stay below 1000.
            user.setAddress(provinceId * 1000 + cityId);
          }
        };
        picker.addLoopView(provinceView);
        cityView = reInitCity(DataUtils.districts, Math.max(0, DataUtils.districts.indexOf(district)));
        picker.addLoopView(cityView);

        final ScrollPicker finalPicker2 = picker;
        // Changing the province removes the city column and builds a new one for that province;
        // the field is updated so that the OK handler reads the new column.
        provinceView.setOnChangeListener(new LoopView.OnChangeListener() {
          @Override public void onChange(int index, String value) {
            finalPicker2.removeLoopView(1);
            cityView = reInitCity(DataUtils.districts, index);
            finalPicker2.addLoopView(cityView);
          }
        });
        return picker;
      case 7:
        List<String> weightList = new ArrayList<>();
        for (int i = 30; i < 201; i++) {
          weightList.add(i + "kg");
        }
        final LoopView wightLoopView = new LoopView(mContext);
        wightLoopView.setValues(weightList);
        wightLoopView.setCyclic(false);
        // The list holds 30 to 200 kg, which is 171 entries. A weight outside that range starts
        // the wheel at "50kg", index 20.
        setLoopViewDefaultIndex(wightLoopView, weightList.indexOf(user.getWeight() + "kg"),
            weightList.indexOf("50kg"));
        picker = new ScrollPicker(mContext) {
          @Override protected void onOkButtonClicked(ScrollPicker ctDialog) {
            super.onOkButtonClicked(ctDialog);
            String str = wightLoopView.getCurrentValue();
            // Parses the number from the confirmed entry the same way height does; "65kg" gives
            // 65, which is stored as the weight.
            int height = Integer.parseInt(str.split("kg")[0]);
            setInfoViewValue(tvWeight, str);
            user.setWeight(height);
          }
        };
        picker.addLoopView(wightLoopView);
        return picker;
      case 8:
        final LoopView constellationView = new LoopView(mContext);
        constellationView.setValues(DataUtils.constellationList);
        constellationView.setCyclic(false);
        setLoopViewDefaultIndex(constellationView, user.getConstellation(), 0);
        picker = new ScrollPicker(mContext) {
          @Override protected void onOkButtonClicked(ScrollPicker ctDialog) {
            super.onOkButtonClicked(ctDialog);
            String str = constellationView.getCurrentValue();
            setInfoViewValue(tvConstellation, str);
            user.setConstellation(constellationView.getCurrentIndex());
          }
        };
        picker.addLoopView(constellationView);
        return picker;
      case 9:
        final LoopView nationView = new LoopView(mContext);
        nationView.setValues(DataUtils.nationList);
        nationView.setCyclic(false);
        setLoopViewDefaultIndex(nationView, user.getNation(), 0);
        picker = new ScrollPicker(mContext) {
          @Override protected void onOkButtonClicked(ScrollPicker ctDialog) {
            super.onOkButtonClicked(ctDialog);
            String str = nationView.getCurrentValue();
            setInfoViewValue(tvNation, str);
            user.setNation(nationView.getCurrentIndex());
          }
        };
        picker.addLoopView(nationView);
        return picker;
      case 10:
        ArrayList<String> approvinceList = new ArrayList<>();
        for (District district0 : DataUtils.districts) {
          approvinceList.add(district0.getName());
        }
        final LoopView provinceView0 = new LoopView(mContext);
        provinceView0.setValues(approvinceList);
        provinceView0.setCyclic(false);
        // Birth place uses the same packed format as the address, but only the province part is
        // ever written, so dividing by 1000 recovers the province id.
        setLoopViewDefaultIndex(provinceView0,
            DataUtils.districts.indexOf(new District(user.getBirthPlace() / 1000)), 0);
        picker = new ScrollPicker(mContext) {
          @Override protected void onOkButtonClicked(ScrollPicker ctDialog) {
            super.onOkButtonClicked(ctDialog);
            String province = provinceView0.getCurrentValue();
            setInfoViewValue(tvBirthPlace, province);
            District district = DataUtils.districts.get(provinceView0.getCurrentIndex());
            int provinceId = district.getId();
            // Stores the province id times 1000, leaving the city part zero; province 11 gives
            // 11000.
            user.setBirthPlace(provinceId * 1000);
          }
        };
        picker.addLoopView(provinceView0);
        return picker;
      case 11:
        final LoopView expectMarryTimeView = new LoopView(mContext);
        expectMarryTimeView.setValues(DataUtils.expectMarryTimeList);
        expectMarryTimeView.setCyclic(false);
        // An unset expected marriage time starts the wheel at index 1, the same as income.
        setLoopViewDefaultIndex(expectMarryTimeView, user.getExpectMarryTime(), 1);
        picker = new ScrollPicker(mContext) {
          @Override protected void onOkButtonClicked(ScrollPicker ctDialog) {
            super.onOkButtonClicked(ctDialog);
            String str = expectMarryTimeView.getCurrentValue();
            setInfoViewValue(tvExpectMarryTime, str);
            user.setExpectMarryTime(expectMarryTimeView.getCurrentIndex());
          }
        };
        picker.addLoopView(expectMarryTimeView);
        return picker;
      case 12:
        final LoopView drinkView = new LoopView(mContext);
        drinkView.setValues(DataUtils.drinkList);
        drinkView.setCyclic(false);
        setLoopViewDefaultIndex(drinkView, user.getDrink(), 0);
        picker = new ScrollPicker(mContext) {
          @Override protected void onOkButtonClicked(ScrollPicker ctDialog) {
            super.onOkButtonClicked(ctDialog);
            String str = drinkView.getCurrentValue();
            setInfoViewValue(tvDrink, str);
            user.setDrink(drinkView.getCurrentIndex());
          }
        };
        picker.addLoopView(drinkView);
        return picker;
      case 13:
        final LoopView smokeView = new LoopView(mContext);
        smokeView.setValues(DataUtils.drinkList);
        smokeView.setCyclic(false);
        setLoopViewDefaultIndex(smokeView, user.getSmoke(), 0);
        picker = new ScrollPicker(mContext) {
          @Override protected void onOkButtonClicked(ScrollPicker ctDialog) {
            super.onOkButtonClicked(ctDialog);
            String str = smokeView.getCurrentValue();
            setInfoViewValue(tvSmoke, str);
            user.setSmoke(smokeView.getCurrentIndex());
          }
        };
        picker.addLoopView(smokeView);
        return picker;
      case 14:
        final LoopView faithView = new LoopView(mContext);
        faithView.setValues(DataUtils.faithList);
        faithView.setCyclic(false);
        setLoopViewDefaultIndex(faithView, user.getFaith(), 0);
        picker = new ScrollPicker(mContext) {
          @Override protected void onOkButtonClicked(ScrollPicker ctDialog) {
            super.onOkButtonClicked(ctDialog);
            String str = faithView.getCurrentValue();
            setInfoViewValue(tvFaith, str);
            user.setFaith(faithView.getCurrentIndex());
          }
        };
        picker.addLoopView(faithView);
        return picker;
      case 15:
        final LoopView singleChildView = new LoopView(mContext);
        singleChildView.setValues(DataUtils.yesNoList);
        singleChildView.setCyclic(false);
        setLoopViewDefaultIndex(singleChildView, user.getSingleChild(), 0);
        picker = new ScrollPicker(mContext) {
          @Override protected void onOkButtonClicked(ScrollPicker ctDialog) {
            super.onOkButtonClicked(ctDialog);
            String str = singleChildView.getCurrentValue();
            setInfoViewValue(tvSingleChild, str);
            user.setSingleChild(singleChildView.getCurrentIndex());
          }
        };
        picker.addLoopView(singleChildView);
        return picker;
    }
    return super.onCreateDialog(id);
  }

  /**
   * 初始化循环选择控件
   */
  private void setLoopViewDefaultIndex(LoopView loopView, int index, int defaultIndex) {
    // A negative index, meaning unset or not found by indexOf, is replaced by the given fallback.
    // For example, index -1 with fallback 30 starts the wheel at 30.
    loopView.setInitIndex(index < 0 ? defaultIndex : index);
  }

  /**
   * Builds a city wheel for the province at the given position, listing that province's child
   * district names in order.
   */
  private LoopView reInitCity(ArrayList<District> districts, int index) {
    LoopView cityView = new LoopView(mContext);
    cityView.setCyclic(false);
    ArrayList<String> cityList = new ArrayList<>();
    for (District district : districts.get(index).getChild()) {
      cityList.add(district.getName());
    }
    cityView.setValues(cityList);
    setLoopViewDefaultIndex(cityView,
        districts.get(index).getChild().indexOf(new District(user.getAddress() % 1000)), 0);
    return cityView;
  }

  /**
   * Builds an occupation wheel from a plain list of names and starts it at the saved profession
   * when that name is in the list.
   */
  private LoopView getOccupationLooperView(List<String> districts, String indexStr) {
    // An empty or null profession starts at 0; a name missing from the list gives -1, which
    // setLoopViewDefaultIndex also turns into 0.
    int i = (TextUtils.isEmpty(indexStr)) ? 0 : districts.indexOf(indexStr);
    LoopView occupationLooperView = new LoopView(mContext);
    occupationLooperView.setCyclic(false);
    occupationLooperView.setValues(districts);
    setLoopViewDefaultIndex(occupationLooperView, i, 0);
    return occupationLooperView;
  }

  /**
   * 设置显示内容
   */
  private void setInfoViewValue(TextView view, String str) {
    // The text is always set. The icon change below runs only when the text is not empty.
    view.setText(str);
    if (StringUtils.isNotEmpty(str)) {
      // Depends on the layout giving each value TextView a parent whose first child is a TextView
      // icon. That icon's compound drawables are reset so that only the bottom one, at index 3, is
      // kept, and the left, top and right ones are cleared.
      TextView tvIcon = (TextView) ((ViewGroup) view.getParent()).getChildAt(0);
      tvIcon.setCompoundDrawablesWithIntrinsicBounds(null, null, null,
          tvIcon.getCompoundDrawables()[3]);
    }
  }

  @Override public void onBackPressed() {
    // When the launching intent set clearTop, going back opens MainActivity as the root of a fresh
    // task and finishes this screen, instead of returning to whatever screen was below.
    if (getIntent().getBooleanExtra("clearTop", false)) {
      Intent intent = new Intent(mContext, MainActivity.class);
      intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
      startActivity(intent);
      this.finish();
    } else {
      super.onBackPressed();
    }
    // The back transition is applied in both branches, after either finishing this screen or
    // letting the superclass pop it.
    overridePendingTransitionBack();
  }

  @Override protected void transparentStatusBar(int statusBarH) {
    super.transparentStatusBar(statusBarH);
    // Adds the status bar height to the header's top padding and height so the header content sits
    // below the status bar.
    ViewUtils.addTopPaddingAndHeight(findViewById(R.id.layout_header), statusBarH);
  }

  @Override protected int swipeBackMode() {
    // Returns 1 unless the activity was started with clearTop true, in which case it returns 0.
    // The same extra also controls onBackPressed.
    return (!getIntent().getBooleanExtra("clearTop", false)) ? 1 : 0;
  }
}
