/*
 * Holds a user profile record: basic details, questionnaire-style answers stored as ints, media
 * links, hobby, gift and post lists, and recommendation data. The record is filled and read
 * through its bean getters and setters, carried between Android components as a Parcelable, and
 * compared by uid. A few getters compute a value instead of just returning a field. getObjectId
 * builds and caches a numeric id, and the ...ForOther getters rewrite the selected flag of this
 * user's hobby entries against the signed-in user read from UserSession. The static
 * getPerfectLevel scores how complete a profile is. The parcel constructor and writeToParcel must
 * read and write exactly the same fields in the same order.
 */
package me.jaldavan.model.bean;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.alibaba.fastjson.annotation.JSONField;

import java.util.ArrayList;
import java.util.List;

import me.jaldavan.data.cache.UserSession;
import me.jaldavan.model.bean.community.PostBean;
import me.jaldavan.model.bean.protocol.ModelId;
import me.jaldavan.util.DensityUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Equality and hashing use only the uid string, while getObjectId supplies the numeric id that
 * ModelId asks for; that id also depends on createTime, so the two identities are kept separately.
 */
public class User implements Parcelable,ModelId{

    /** 基本信息 */
    private String uid;//uid
    /**
     * Zero marks the id as not yet computed; getObjectId fills it on first use, and the value is
     * written to and read back from parcels, so a cached id travels with the object.
     */
    private long objectId;
    private String phone="";//手机号码
    private String name="";//真实姓名
    private String idCard="";//身份证号
    private String nick="";//昵称
    private String imgUrl="";//头像
    /**
     * Defaults to 2; getPerfectLevel only rejects state 0, so a non-empty avatar URL with the
     * default state earns its completeness point.
     */
    private int imgUrlState=2;
    private int age;
    private int height;
    private String voice;
    private long createTime;//注册时间
    private long bornTime;//生日
    private long actionTime;//最后活跃时间
    private long memberEndTime;//VIP到期时间
    private int sex;
    /** 详细情况 */
    private int marriage=-1;//婚姻状况
    /**
     * These detail answers start at -1 rather than 0, so a value never set can be told apart from
     * an answer stored as 0; constellation is declared without an initializer and starts at 0.
     */
    private int hasChild=-1;//有无子女
    private int address=-1;//居住地
    private int birthPlace=-1;//籍贯
    private int industry=-1;//行业
    private int income=-1;//收入
    private int weight=-1;//体重
    private int smoke=-1;//是否抽烟
    private int drink=-1;//是否饮酒
    private int faith=-1;//信仰
    private int singleChild=-1;//是否是独生子女
    private int constellation;//星座
    private String profession;//职位
    private int expectMarryTime=-1;//何时结婚
    private MateStandardBean mateStandard;//择偶标准
    private String toSay="";//想对另一半说的话之类的
    private String freeTime="";//什么时候有空
    private String familySituation="";//家庭情况
    private int nation=-1;//民族
    private String video;//视频地址
    private String videoThumbnail;//视频缩略图
    /**
     * Defaults to 2 like imgUrlState; only 0 stops the video from counting in getPerfectLevel.
     */
    private int videoState=2;
    private int heartState;
    private int heartCount=0;
    private int faceScoreByMe;//本人对照片评分
    /**
     * Stays null until set; getPhotos shields callers from that null, while getPhotosList returns
     * the raw field.
     */
    private List<String> photosList;//照片
    private List<DegreeBean> degreeList;//学历
    private List<HouseBean> houseList;//房产
    private List<CarBean> carList;//车辆
    private List<HobbyBean> myMovieList;
    private List<HobbyBean> myBookList;
    private List<HobbyBean> myMusicList;
    private List<HobbyBean> mySportList;
    private List<HobbyBean> myTravelList;
    private List<HobbyBean> myDeliciousFoodList;
    private List<HobbyBean> myPetList;
    private List<GiftBean> receivedGifts;
    private PostBean latelyPost;
    private int latelyPostCount;

    /** 身份档次 */
    private int idCardType=-1;
    /**
     * Both profile-tier fields are written to and read from parcels; their defaults of -1 and 2
     * last only until a setter or the parcel constructor overwrites them.
     */
    private int degreeNumber=2;

    /** 推荐位置 */
    private long editorRecommendEndTime;//编辑推荐结束时间戳
    private int editorRecommendTimes;//编辑推荐次数

    /**
     * Leaves every field at its declared default: phone, name, nick and the other initialized
     * strings are empty, while voice, video and profession stay null.
     */
    public User() {
    }

    public User(String uid) {
        this.uid = uid;
    }

    /**
     * Sets the same three fields that getChatBaseInfoJson writes out; everything else keeps its
     * default.
     */
    public User(String uid, String nick, String imgUrl) {
        this.uid = uid;
        this.nick = nick;
        this.imgUrl = imgUrl;
    }

    /**
     * Copies most profile fields from src but takes nick from the argument. Lists and mateStandard
     * are assigned by reference, so editing an element through either object shows in both. Left
     * at defaults: objectId (recomputed lazily from the copied uid and createTime), voice,
     * freeTime, familySituation, heartCount, the seven hobby lists, receivedGifts, latelyPost,
     * latelyPostCount, idCardType and degreeNumber. mateStandard is read from the field, not the
     * getter, so a null stays null.
     */
    public User(User src,String nick){
        this.uid=src.getUid();
        this.phone=src.getPhone();
        this.name=src.getName();
        this.idCard=src.getIdCard();
        this.nick=nick;
        this.height=src.getHeight();
        this.imgUrl=src.getImgUrl();
        this.age=src.getAge();
        this.imgUrlState=src.getImgUrlState();
        this.marriage=src.marriage;
        this.hasChild=src.hasChild;
        this.address=src.address;
        this.birthPlace=src.birthPlace;
        this.industry=src.industry;
        this.income=src.income;
        this.createTime=src.createTime;
        this.bornTime=src.bornTime;
        this.actionTime=src.actionTime;
        this.memberEndTime=src.memberEndTime;
        this.sex=src.sex;
        this.weight=src.weight;
        this.smoke=src.smoke;
        this.drink=src.drink;
        this.faith=src.faith;
        this.singleChild=src.singleChild;
        this.constellation=src.constellation;
        this.profession=src.profession;
        this.expectMarryTime=src.expectMarryTime;
        this.mateStandard=src.mateStandard;
        this.toSay=src.toSay;
        this.nation=src.nation;
        this.video=src.video;
        this.videoThumbnail=src.videoThumbnail;
        this.videoState=src.videoState;
        this.heartState=src.heartState;
        this.faceScoreByMe=src.faceScoreByMe;
        this.photosList=src.photosList;
        this.degreeList=src.degreeList;
        this.houseList=src.houseList;
        this.carList=src.carList;
        this.editorRecommendEndTime=src.editorRecommendEndTime;
        this.editorRecommendTimes=src.editorRecommendTimes;
    }

    public String getUid() {
        return uid;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    /** 未设置时由注册时间与 uid 的哈希生成，仍为 0 则取 -1 */
    @Override
    public long getObjectId(){
        // Computed once and cached: with createTime 1000 and a uid whose hashCode is 5 the id
        // becomes 1005, and it stays 1005 even if createTime or uid change afterwards.
        if (objectId==0L){
            objectId=createTime;
            if (uid!=null){
                // hashCode may be negative, so the sum can fall below createTime; createTime 0
                // with a hash of -7 gives -7.
                objectId+=(long) uid.hashCode();
            }
            // 0 is the not-computed marker, so a sum of exactly 0 is replaced by -1; without this,
            // a user with createTime 0 and no uid would be recomputed on every call.
            if (objectId==0L){
                objectId=-1L;
            }
        }
        return objectId;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getIdCard() {
        return idCard;
    }

    public void setIdCard(String idCard) {
        this.idCard = idCard;
    }

    public String getNick() {
        return nick;
    }

    public void setNick(String nick) {
        this.nick = nick;
    }

    public String getImgUrl() {
        return imgUrl;
    }

    public void setImgUrl(String imgUrl) {
        this.imgUrl = imgUrl;
    }

    public int getImgUrlState() {
        return imgUrlState;
    }

    public void setImgUrlState(int imgUrlState) {
        this.imgUrlState = imgUrlState;
    }

    public int getAge() {
        return age;
    }

    public void setAge(int age) {
        this.age = age;
    }

    public int getHeight() {
        return height;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public String getVoice() {
        return voice;
    }

    /**
     * Returns this so calls can be chained, the same as setReceivedGifts, setLatelyPost and
     * setLatelyPostCount.
     */
    public User setVoice(String voice) {
        this.voice = voice;
        return this;
    }

    public int getMarriage() {
        return marriage;
    }

    public void setMarriage(int marriage) {
        this.marriage = marriage;
    }

    public int getHasChild() {
        return hasChild;
    }

    public void setHasChild(int hasChild) {
        this.hasChild = hasChild;
    }

    public int getAddress() {
        return address;
    }

    public void setAddress(int address) {
        this.address = address;
    }

    public int getBirthPlace() {
        return birthPlace;
    }

    public void setBirthPlace(int birthPlace) {
        this.birthPlace = birthPlace;
    }

    public int getIndustry() {
        return industry;
    }

    public void setIndustry(int industry) {
        this.industry = industry;
    }

    public int getIncome() {
        return income;
    }

    public void setIncome(int income) {
        this.income = income;
    }

    public long getCreateTime() {
        return createTime;
    }

    public void setCreateTime(long createTime) {
        this.createTime = createTime;
    }

    public long getBornTime() {
        return bornTime;
    }

    public void setBornTime(long bornTime) {
        this.bornTime = bornTime;
    }

    public long getActionTime() {
        return actionTime;
    }

    public void setActionTime(long actionTime) {
        this.actionTime = actionTime;
    }

    public long getMemberEndTime() {
        return memberEndTime;
    }

    public void setMemberEndTime(long memberEndTime) {
        this.memberEndTime = memberEndTime;
    }

    public int getSex() {
        return sex;
    }

    public void setSex(int sex) {
        this.sex = sex;
    }

    public int getWeight() {
        return weight;
    }

    public void setWeight(int weight) {
        this.weight = weight;
    }

    public int getSmoke() {
        return smoke;
    }

    public void setSmoke(int smoke) {
        this.smoke = smoke;
    }

    public int getDrink() {
        return drink;
    }

    public void setDrink(int drink) {
        this.drink = drink;
    }

    public int getFaith() {
        return faith;
    }

    public void setFaith(int faith) {
        this.faith = faith;
    }

    public int getSingleChild() {
        return singleChild;
    }

    public void setSingleChild(int singleChild) {
        this.singleChild = singleChild;
    }

    public int getConstellation() {
        return constellation;
    }

    public void setConstellation(int constellation) {
        this.constellation = constellation;
    }

    public String getProfession() {
        return profession;
    }

    public void setProfession(String profession) {
        this.profession = profession;
    }

    public int getExpectMarryTime() {
        return expectMarryTime;
    }

    public void setExpectMarryTime(int expectMarryTime) {
        this.expectMarryTime = expectMarryTime;
    }

    public MateStandardBean getMateStandard() {
        // The substitute object is new on each call and is not stored, so changes made to it are
        // lost; setMateStandard is the way to keep one.
        if (mateStandard==null){
            return new MateStandardBean();
        }
        return mateStandard;
    }

    public void setMateStandard(MateStandardBean mateStandard) {
        this.mateStandard = mateStandard;
    }

    public String getToSay() {
        return toSay;
    }

    public void setToSay(String toSay) {
        this.toSay = toSay;
    }

    public String getFreeTime() {
        return freeTime;
    }

    public void setFreeTime(String freeTime) {
        this.freeTime = freeTime;
    }

    public String getFamilySituation() {
        return familySituation;
    }

    public void setFamilySituation(String familySituation) {
        this.familySituation = familySituation;
    }

    public int getNation() {
        return nation;
    }

    public void setNation(int nation) {
        this.nation = nation;
    }

    public String getVideo() {
        return video;
    }

    public void setVideo(String video) {
        this.video = video;
    }

    public String getVideoThumbnail() {
        return videoThumbnail;
    }

    public void setVideoThumbnail(String videoThumbnail) {
        this.videoThumbnail = videoThumbnail;
    }

    public int getVideoState() {
        return videoState;
    }

    public void setVideoState(int videoState) {
        this.videoState = videoState;
    }

    public int getHeartState() {
        return heartState;
    }

    public void setHeartState(int heartState) {
        this.heartState = heartState;
    }

    public int getHeartCount() {
        return heartCount;
    }

    public void setHeartCount(int heartCount) {
        this.heartCount = heartCount;
    }

    public int getFaceScoreByMe() {
        return faceScoreByMe;
    }

    public void setFaceScoreByMe(int faceScoreByMe) {
        this.faceScoreByMe = faceScoreByMe;
    }

    public List<String> getPhotos() {
        // A null field yields a fresh, unstored empty list, so adding to it does not reach the
        // user; a non-null field is returned as the live list.
        if (photosList!=null){
            return photosList;
        }
        return new ArrayList<>();
    }

    public List<String> getPhotosList() {
        return photosList;
    }

    public void setPhotosList(List<String> photosList) {
        this.photosList = photosList;
    }

    public List<DegreeBean> getDegreeList() {
        return degreeList;
    }

    public void setDegreeList(List<DegreeBean> degreeList) {
        this.degreeList = degreeList;
    }

    public List<HouseBean> getHouseList() {
        return houseList;
    }

    public void setHouseList(List<HouseBean> houseList) {
        this.houseList = houseList;
    }

    public List<CarBean> getCarList() {
        return carList;
    }

    public void setCarList(List<CarBean> carList) {
        this.carList = carList;
    }

    public List<HobbyBean> getMyMovieList() {
        return myMovieList;
    }

    public void setMyMovieList(List<HobbyBean> myMovieList) {
        this.myMovieList = myMovieList;
    }

    public List<HobbyBean> getMyBookList() {
        return myBookList;
    }

    public void setMyBookList(List<HobbyBean> myBookList) {
        this.myBookList = myBookList;
    }

    public List<HobbyBean> getMyMusicList() {
        return myMusicList;
    }

    public void setMyMusicList(List<HobbyBean> myMusicList) {
        this.myMusicList = myMusicList;
    }

    public List<HobbyBean> getMySportList() {
        return mySportList;
    }

    public void setMySportList(List<HobbyBean> mySportList) {
        this.mySportList = mySportList;
    }

    public List<HobbyBean> getMyTravelList() {
        return myTravelList;
    }

    public void setMyTravelList(List<HobbyBean> myTravelList) {
        this.myTravelList = myTravelList;
    }

    public List<HobbyBean> getMyDeliciousFoodList() {
        return myDeliciousFoodList;
    }

    public void setMyDeliciousFoodList(List<HobbyBean> myDeliciousFoodList) {
        this.myDeliciousFoodList = myDeliciousFoodList;
    }

    public List<HobbyBean> getMyPetList() {
        return myPetList;
    }

    public void setMyPetList(List<HobbyBean> myPetList) {
        this.myPetList = myPetList;
    }

    public List<GiftBean> getReceivedGifts() {
        return receivedGifts;
    }

    public User setReceivedGifts(List<GiftBean> receivedGifts) {
        this.receivedGifts = receivedGifts;
        return this;
    }

    public PostBean getLatelyPost() {
        return latelyPost;
    }

    public User setLatelyPost(PostBean latelyPost) {
        this.latelyPost = latelyPost;
        return this;
    }

    public int getLatelyPostCount() {
        return latelyPostCount;
    }

    public User setLatelyPostCount(int latelyPostCount) {
        this.latelyPostCount = latelyPostCount;
        return this;
    }

    public int getIdCardType() {
        return idCardType;
    }

    public void setIdCardType(int idCardType) {
        this.idCardType = idCardType;
    }

    public int getDegreeNumber() {
        return degreeNumber;
    }

    public void setDegreeNumber(int degreeNumber) {
        this.degreeNumber = degreeNumber;
    }

    public long getEditorRecommendEndTime() {
        return editorRecommendEndTime;
    }

    public void setEditorRecommendEndTime(long editorRecommendEndTime) {
        this.editorRecommendEndTime = editorRecommendEndTime;
    }

    public int getEditorRecommendTimes() {
        return editorRecommendTimes;
    }

    public void setEditorRecommendTimes(int editorRecommendTimes) {
        this.editorRecommendTimes = editorRecommendTimes;
    }

    @JSONField(serialize = false)
    public boolean isLifelongMember(){
        // Compares only the stored end timestamp with a fixed cutoff; the current time is not
        // consulted.
        return getMemberEndTime()>4638873600000L;
    }

    @JSONField(serialize = false)
    public boolean isMember() {
        // Any end time above 100000 passes, so the default 0 means not a member; the result
        // depends only on the stored value, not on the clock.
        return getMemberEndTime()>100*1000L;
    }

    /**
     * Applies the same 100000 threshold to the recommendation end time.
     */
    public boolean isEditorRecommend(){
        return getEditorRecommendEndTime()>100*1000L;
    }

    @JSONField(serialize = false)
    public List<HobbyBean> getMovieListForOther() {
        // Reading this getter changes state: each entry in this user's movie list has its selected
        // flag set to whether the session user lists it too. With no session user the flags stay
        // as they were. The returned list is the field itself and may be null.
        User me=UserSession.getUser();
        if (me!=null){
            calculateHobby(myMovieList,me.getMyMovieList());
        }
        return myMovieList;
    }

    @JSONField(serialize = false)
    public List<HobbyBean> getMusicListForOther() {
        // Same marking as the movie getter, against the session user's music list.
        User me=UserSession.getUser();
        if (me!=null){
            calculateHobby(myMusicList,me.getMyMusicList());
        }
        return myMusicList;
    }

    @JSONField(serialize = false)
    public List<HobbyBean> getBookListForOther() {
        // Same marking, against the session user's book list.
        User me=UserSession.getUser();
        if (me!=null){
            calculateHobby(myBookList,me.getMyBookList());
        }
        return myBookList;
    }

    @JSONField(serialize = false)
    public List<HobbyBean> getTravelListForOther() {
        // Same marking, against the session user's travel list.
        User me=UserSession.getUser();
        if (me!=null){
            calculateHobby(myTravelList,me.getMyTravelList());
        }
        return myTravelList;
    }

    @JSONField(serialize = false)
    public List<HobbyBean> getSportListForOther() {
        // Same marking, against the session user's sport list.
        User me=UserSession.getUser();
        if (me!=null){
            calculateHobby(mySportList,me.getMySportList());
        }
        return mySportList;
    }

    @JSONField(serialize = false)
    public List<HobbyBean> getDeliciousFoodListForOther() {
        // Same marking, against the session user's food list.
        User me=UserSession.getUser();
        if (me!=null){
            calculateHobby(myDeliciousFoodList,me.getMyDeliciousFoodList());
        }
        return myDeliciousFoodList;
    }

    @JSONField(serialize = false)
    public List<HobbyBean> getPetListForOther() {
        // Same marking, against the session user's pet list.
        User me=UserSession.getUser();
        if (me!=null){
            calculateHobby(myPetList,me.getMyPetList());
        }
        return myPetList;
    }

    /**
     * Sets each otherList entry's selected flag to whether myHobbyList contains it, which relies
     * on HobbyBean equality; work grows with the product of both sizes.
     */
    private void calculateHobby(List<HobbyBean> otherList, List<HobbyBean> myHobbyList) {
        // If either list is null nothing is touched, so flags left by an earlier call remain in
        // place.
        if (myHobbyList!=null&&otherList!=null){
            for (HobbyBean hobbyBean :otherList){
                if (myHobbyList.contains(hobbyBean)){
                    hobbyBean.setSelected(true);
                }else {
                    hobbyBean.setSelected(false);
                }
            }
        }
    }

    @JSONField(serialize = false)
    public static float getPerfectLevel(User me) {
        // A null user scores 0 instead of failing.
        if (me==null){
            return 0;
        }
        // Eighteen single-point items plus up to four photo points make 22, the divisor at the
        // end, so the result runs from 0 to 1.
        int count=0;
        // TextUtils.isEmpty treats null and empty alike; a state of 0 cancels the avatar point
        // even when a URL is present.
        if (!TextUtils.isEmpty(me.getImgUrl())&&me.getImgUrlState()!=0){
            count++;
        }
        if (!TextUtils.isEmpty(me.getVideo())&&me.getVideoState()!=0){
            count++;
        }
        // The identity point needs both the ID number and the real name to be non-empty.
        if (!TextUtils.isEmpty(me.getIdCard())&&!TextUtils.isEmpty(me.getName())){
            count++;
        }
        // Each list item earns one point whatever its size: one degree entry and five degree
        // entries both add 1.
        if (DensityUtils.getSize(me.getDegreeList())>0){
            count++;
        }
        if (DensityUtils.getSize(me.getCarList())>0){
            count++;
        }
        if (DensityUtils.getSize(me.getHouseList())>0){
            count++;
        }
        if (DensityUtils.getSize(me.getMyMovieList())>0){
            count++;
        }
        if (DensityUtils.getSize(me.getMyMusicList())>0){
            count++;
        }
        if (DensityUtils.getSize(me.getMyBookList())>0){
            count++;
        }
        if (DensityUtils.getSize(me.getMyTravelList())>0){
            count++;
        }
        if (DensityUtils.getSize(me.getMySportList())>0){
            count++;
        }
        if (DensityUtils.getSize(me.getMyDeliciousFoodList())>0){
            count++;
        }
        if (DensityUtils.getSize(me.getMyPetList())>0){
            count++;
        }
        // voice defaults to null while toSay, freeTime and familySituation default to empty
        // strings; isEmpty counts both as missing.
        if (!TextUtils.isEmpty(me.getVoice())){
            count++;
        }
        if (!TextUtils.isEmpty(me.getToSay())){
            count++;
        }
        if (me.getMateStandard()!=null){
            count++;
        }
        if (!TextUtils.isEmpty(me.getFamilySituation())){
            count++;
        }
        if (!TextUtils.isEmpty(me.getFreeTime())){
            count++;
        }
        // getPhotos is used instead of the raw field, so getSize is never handed a null photo
        // list.
        int photoCount=DensityUtils.getSize(me.getPhotos());
        // Photos are capped at four points: six photos add 4, three photos add 3.
        if (photoCount>4){
            photoCount=4;
        }
        count+=photoCount;
        // Float division; an avatar with state 1, one degree, the mate-standard item and six
        // photos give 1+1+1+4 = 7, so 7/22 ≈ 0.318.
        return count/22f;
    }

    @Override
    public boolean equals(Object o) {
        // Only another User with the same non-empty uid is equal; with a null or empty uid equals
        // is false even for the same instance, so such users never match in contains, remove or
        // set lookups.
        boolean result=false;
        if (o instanceof User){
            User otherUser=(User) o;
            if (!TextUtils.isEmpty(uid)&&uid.equals(otherUser.getUid())){
                result=true;
            }
        }
        return result;
    }

    @Override
    public int hashCode() {
        // Agrees with equals, since equal users share a uid and so a hash; every user with a null
        // uid hashes to 0.
        return uid==null?0:uid.hashCode();
    }

    /** IM 手动解字段 */
    public String getChatBaseInfoJson() {
        // Built by hand with org.json from just uid, nick and imgUrl, so the output is independent
        // of fastjson and of every other field.
        JSONObject json=new JSONObject();
        try {
            json.put("uid",uid);
            json.put("nick",nick);
            json.put("imgUrl",imgUrl);
        } catch (JSONException e) {
            // The keys are fixed literals with string values; if put does fail, the error is only
            // printed and the string holds whatever keys went in before it.
            e.printStackTrace();
        }
        return json.toString();
    }

    /** Parcelable 不要随便改 */
    protected User(Parcel in) {
        uid = in.readString();
        objectId= in.readLong();
        phone = in.readString();
        name = in.readString();
        idCard = in.readString();
        nick = in.readString();
        height = in.readInt();
        imgUrl = in.readString();
        voice = in.readString();
        age = in.readInt();
        imgUrlState=in.readInt();

        marriage=in.readInt();
        hasChild=in.readInt();
        address=in.readInt();
        birthPlace=in.readInt();
        industry=in.readInt();
        income=in.readInt();
        createTime=in.readLong();
        bornTime=in.readLong();
        actionTime=in.readLong();
        memberEndTime=in.readLong();
        sex=in.readInt();
        weight=in.readInt();
        smoke=in.readInt();
        drink=in.readInt();
        faith=in.readInt();
        singleChild=in.readInt();
        constellation=in.readInt();
        profession=in.readString();
        expectMarryTime=in.readInt();
        // Nested objects are rebuilt with their own class's loader; a null written by
        // writeParcelable comes back as null.
        mateStandard=in.readParcelable(MateStandardBean.class.getClassLoader());

        toSay=in.readString();
        freeTime=in.readString();
        familySituation=in.readString();
        nation=in.readInt();
        video=in.readString();
        videoThumbnail=in.readString();
        videoState=in.readInt();
        heartState=in.readInt();
        heartCount=in.readInt();
        faceScoreByMe=in.readInt();
        // A list written as null is recreated as null, so the raw list getters can still return
        // null after unparceling.
        photosList=in.createStringArrayList();
        degreeList=in.createTypedArrayList(DegreeBean.CREATOR);
        houseList=in.createTypedArrayList(HouseBean.CREATOR);
        carList=in.createTypedArrayList(CarBean.CREATOR);
        myMovieList=in.createTypedArrayList(HobbyBean.CREATOR);
        myBookList=in.createTypedArrayList(HobbyBean.CREATOR);
        myMusicList=in.createTypedArrayList(HobbyBean.CREATOR);
        mySportList=in.createTypedArrayList(HobbyBean.CREATOR);
        myTravelList=in.createTypedArrayList(HobbyBean.CREATOR);
        myDeliciousFoodList=in.createTypedArrayList(HobbyBean.CREATOR);
        myPetList=in.createTypedArrayList(HobbyBean.CREATOR);
        receivedGifts=in.createTypedArrayList(GiftBean.CREATOR);
        // latelyPost is restored the same way as mateStandard, by class loader; latelyPostCount
        // follows as a plain int.
        latelyPost= in.readParcelable(PostBean.class.getClassLoader());
        latelyPostCount=in.readInt();
        idCardType=in.readInt();
        degreeNumber=in.readInt();
        editorRecommendEndTime=in.readLong();
        editorRecommendTimes=in.readInt();
    }

    @Override
    public int describeContents() {
        // 0 declares that the written contents hold no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Order must mirror the parcel constructor; a new field has to be written here and read
        // there at the same position.
        dest.writeString(uid);
        dest.writeLong(objectId);
        dest.writeString(phone);
        dest.writeString(name);
        dest.writeString(idCard);
        dest.writeString(nick);
        dest.writeInt(height);
        dest.writeString(imgUrl);
        dest.writeString(voice);
        dest.writeInt(age);
        dest.writeInt(imgUrlState);

        dest.writeInt(marriage);
        dest.writeInt(hasChild);
        dest.writeInt(address);
        dest.writeInt(birthPlace);
        dest.writeInt(industry);
        dest.writeInt(income);
        dest.writeLong(createTime);
        dest.writeLong(bornTime);
        dest.writeLong(actionTime);
        dest.writeLong(memberEndTime);
        dest.writeInt(sex);
        dest.writeInt(weight);
        dest.writeInt(smoke);
        dest.writeInt(drink);
        dest.writeInt(faith);
        dest.writeInt(singleChild);
        dest.writeInt(constellation);
        dest.writeString(profession);
        dest.writeInt(expectMarryTime);
        // flags is passed through so nested parcelables are written with the same write flags.
        dest.writeParcelable(mateStandard,flags);

        dest.writeString(toSay);
        dest.writeString(freeTime);
        dest.writeString(familySituation);
        dest.writeInt(nation);
        dest.writeString(video);
        dest.writeString(videoThumbnail);
        dest.writeInt(videoState);
        dest.writeInt(heartState);
        dest.writeInt(heartCount);
        dest.writeInt(faceScoreByMe);
        // Typed lists are written with writeTypedList and rebuilt by each element type's CREATOR,
        // so every element class must be a Parcelable with one.
        dest.writeStringList(photosList);
        dest.writeTypedList(degreeList);
        dest.writeTypedList(houseList);
        dest.writeTypedList(carList);
        dest.writeTypedList(myMovieList);
        dest.writeTypedList(myBookList);
        dest.writeTypedList(myMusicList);
        dest.writeTypedList(mySportList);
        dest.writeTypedList(myTravelList);
        dest.writeTypedList(myDeliciousFoodList);
        dest.writeTypedList(myPetList);
        dest.writeTypedList(receivedGifts);
        dest.writeParcelable(latelyPost,flags);
        dest.writeInt(latelyPostCount);
        dest.writeInt(idCardType);
        dest.writeInt(degreeNumber);
        dest.writeLong(editorRecommendEndTime);
        dest.writeInt(editorRecommendTimes);
    }

    /**
     * Android looks up this static field by the name CREATOR when unparceling; createFromParcel
     * delegates to the protected constructor and newArray only allocates an array of nulls.
     */
    public static final Creator<User> CREATOR = new Creator<User>() {
        @Override
        public User createFromParcel(Parcel in) {
            return new User(in);
        }

        @Override
        public User[] newArray(int size) {
            return new User[size];
        }
    };

}
