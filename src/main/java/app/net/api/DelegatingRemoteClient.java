package app.net.api;

import app.net.api.callback.FetchCallback;
import app.net.api.remote.listener.FetchListener;
import app.net.api.task.FetchCall;
import app.net.api.model.UserQuery;
import app.net.api.model.UserResult;
import app.net.api.model.OrderInfo;
import app.net.api.model.ProfileQuery;
import app.net.api.model.SyncRequest;
import app.net.api.model.ListQuery;
import app.net.api.model.UserRequest;
import app.net.api.model.DeviceQuery;
import app.net.api.model.ReviewInfo;
import app.net.api.model.BannerInfo;
import app.net.api.model.FetchInput;
import app.net.api.model.ResourceQuery;
import app.net.api.model.ItemQuery;
import app.net.api.model.VoteInfo;
import app.net.api.model.CartInfo;
import app.net.api.model.MenuInfo;
import app.net.api.model.OwnerQuery;
import app.net.api.model.CategoryQuery;
import app.net.api.model.SearchQuery;
import app.net.api.model.OrderQuery;
import app.net.api.model.OwnerInfo;
import app.net.api.model.FetchResponse;
import app.net.api.model.CartQuery;
import app.net.api.model.SerializeInput;
import app.net.api.model.ReviewQuery;
import app.net.api.model.TagInfo;
import app.net.api.model.ShareInfo;
import app.net.api.model.PaymentQuery;
import app.net.api.model.AddressQuery;
import app.net.api.model.ImageQuery;
import app.net.api.model.TagQuery;
import app.net.api.model.DeviceInfo;
import app.net.api.model.UserProfile;
import app.net.api.model.NoticeQuery;
import app.net.api.model.SearchResult;
import app.net.api.model.ItemResult;
import app.net.api.model.MessageInfo;
import app.net.api.model.ImageInfo;
import app.net.api.model.ReportQuery;
import app.net.api.model.NoticeInfo;
import app.net.api.model.ChannelQuery;
import app.net.api.model.ResourceIds;
import app.net.api.model.VoteQuery;
import app.net.api.model.ReportInfo;
import app.net.api.model.PrefInfo;
import app.net.api.model.ListResult;
import app.net.api.model.LogInfo;
import app.net.api.model.ConfigInfo;
import app.net.api.model.ProfileInfo;
import app.net.api.model.BannerQuery;
import app.net.api.model.SubscriptionInfo;
import app.net.api.model.AppSettingsResult;
import app.net.api.model.LogQuery;
import app.net.api.model.PaymentInfo;
import app.net.api.model.ChannelInfo;
import app.net.api.model.CouponQuery;
import app.net.api.model.MenuQuery;
import app.net.api.model.AddressInfo;
import app.net.api.model.ShareQuery;
import app.net.api.model.FeedQuery;
import app.net.api.model.SubscriptionQuery;
import app.net.api.model.MessageQuery;
import app.net.api.model.CategoryInfo;
import app.net.api.model.MessageThreadQuery;
import app.net.api.model.SyncResult;
import app.net.api.model.AccountQuery;
import app.net.api.model.AuthConfig;
import app.net.api.model.AppSettings;
import app.net.api.model.FeedInfo;
import app.net.api.model.TokenRequest;
import app.net.api.model.CouponInfo;
import app.net.api.model.PrefQuery;
import app.net.api.model.AccountInfo;
import app.net.api.model.ConfigQuery;
import app.net.api.model.RefreshResult;
import app.net.api.model.TokenInput;
import app.net.api.model.FetchResult;
import app.net.api.model.LoginSession;
import app.net.api.model.SessionHandle;
import app.net.api.model.AuthSession;

import android.content.Context;

import java.io.IOException;

/**
 * Implements ApiService by passing every call, unchanged, to one ApiClient built in the
 * constructor. It adds no state, threading, retry or error mapping of its own, so whatever a
 * caller sees comes from that ApiClient. A method added to ApiService needs a forwarding override
 * here, or calls to it will not reach the ApiClient.
 */
public class DelegatingRemoteClient implements ApiService {
    /**
     * Set only in the constructors and never reassigned, so every method below works on the same
     * ApiClient for the whole life of this object.
     */
    private ApiService delegate;

    /**
     * Builds the ApiClient without a base URL argument. Both listeners go through unchanged.
     */
    public DelegatingRemoteClient(Context context, FetchListener listener, ApiCallback listener1) {
        delegate = new ApiClient(context, listener, listener1);
    }

    /**
     * Same as the four-argument form, except the ApiClient is built with a null ApiCallback.
     */
    public DelegatingRemoteClient(Context context, String baseUrl, FetchListener listener) {
        this(context, baseUrl, listener, null);
    }

    /**
     * Context, base URL and both listeners reach ApiClient exactly as given. Nothing here checks
     * them for null or for an empty URL.
     */
    public DelegatingRemoteClient(Context context, String baseUrl, FetchListener listener, ApiCallback listener1) {
        delegate = new ApiClient(context, baseUrl, listener, listener1);
    }

    /**
     * Every execute overload takes a different request type. The compile-time type of the
     * argument, not its runtime class, selects which overload runs, and the callback's type
     * arguments must match that request and result pair. These asynchronous forms return the
     * delegate's FetchCall as is and declare no checked exceptions, so no FetchFailure or
     * FetchException can be thrown from them.
     */
    @Override
    public FetchCall<UserProfile> execute(UserQuery request, FetchCallback<UserQuery, UserProfile> callback) {
        return delegate.execute(request, callback);
    }

    @Override
    public FetchCall<SyncResult> execute(SyncRequest request, FetchCallback<SyncRequest, SyncResult> callback) {
        return delegate.execute(request, callback);
    }

    @Override
    public FetchCall<ProfileInfo> execute(ProfileQuery request, FetchCallback<ProfileQuery, ProfileInfo> callback) {
        return delegate.execute(request, callback);
    }

    @Override
    public FetchCall<ListResult> execute(ListQuery request, FetchCallback<ListQuery, ListResult> callback) {
        return delegate.execute(request, callback);
    }

    @Override
    public FetchCall<UserResult> execute(UserRequest request, FetchCallback<UserRequest, UserResult> callback) {
        return delegate.execute(request, callback);
    }

    @Override
    public FetchCall<DeviceInfo> execute(DeviceQuery request, FetchCallback<DeviceQuery, DeviceInfo> callback) {
        return delegate.execute(request, callback);
    }

    @Override
    public FetchCall<RefreshResult> execute(TokenInput request, FetchCallback<TokenInput, RefreshResult> callback) {
        return delegate.execute(request, callback);
    }

    @Override
    public FetchCall<FetchResult> execute(FetchInput request, FetchCallback<FetchInput, FetchResult> callback) {
        return delegate.execute(request, callback);
    }

    @Override
    public FetchCall<ResourceIds> execute(ResourceQuery request, FetchCallback<ResourceQuery, ResourceIds> callback) {
        return delegate.execute(request, callback);
    }

    @Override
    public FetchCall<ItemResult> execute(ItemQuery request, FetchCallback<ItemQuery, ItemResult> callback) {
        return delegate.execute(request, callback);
    }

    @Override
    public FetchCall<OwnerInfo> execute(OwnerQuery request, FetchCallback<OwnerQuery, OwnerInfo> callback) {
        return delegate.execute(request, callback);
    }

    @Override
    public FetchCall<CategoryInfo> execute(CategoryQuery request, FetchCallback<CategoryQuery, CategoryInfo> callback) {
        return delegate.execute(request, callback);
    }

    @Override
    public FetchCall<SearchResult> execute(SearchQuery request, FetchCallback<SearchQuery, SearchResult> callback) {
        return delegate.execute(request, callback);
    }

    @Override
    public FetchCall<CartInfo> execute(CartQuery request, FetchCallback<CartQuery, CartInfo> callback) {
        return delegate.execute(request, callback);
    }

    @Override
    public FetchCall<OrderInfo> execute(OrderQuery request, FetchCallback<OrderQuery, OrderInfo> callback) {
        return delegate.execute(request, callback);
    }

    @Override
    public FetchCall<ReviewInfo> execute(ReviewQuery request, FetchCallback<ReviewQuery, ReviewInfo> callback) {
        return delegate.execute(request, callback);
    }

    @Override
    public FetchCall<PaymentInfo> execute(PaymentQuery request, FetchCallback<PaymentQuery, PaymentInfo> callback) {
        return delegate.execute(request, callback);
    }

    @Override
    public FetchCall<AddressInfo> execute(AddressQuery request, FetchCallback<AddressQuery, AddressInfo> callback) {
        return delegate.execute(request, callback);
    }

    @Override
    public FetchCall<ImageInfo> execute(ImageQuery request, FetchCallback<ImageQuery, ImageInfo> callback) {
        return delegate.execute(request, callback);
    }

    @Override
    public FetchCall<TagInfo> execute(TagQuery request, FetchCallback<TagQuery, TagInfo> callback) {
        return delegate.execute(request, callback);
    }

    @Override
    public FetchCall<NoticeInfo> execute(NoticeQuery request, FetchCallback<NoticeQuery, NoticeInfo> callback) {
        return delegate.execute(request, callback);
    }

    @Override
    public FetchCall<ChannelInfo> execute(ChannelQuery request, FetchCallback<ChannelQuery, ChannelInfo> callback) {
        return delegate.execute(request, callback);
    }

    @Override
    public FetchCall<VoteInfo> execute(VoteQuery request, FetchCallback<VoteQuery, VoteInfo> callback) {
        return delegate.execute(request, callback);
    }

    @Override
    public FetchCall<ReportInfo> execute(ReportQuery request, FetchCallback<ReportQuery, ReportInfo> callback) {
        return delegate.execute(request, callback);
    }

    @Override
    public FetchCall<BannerInfo> execute(BannerQuery request, FetchCallback<BannerQuery, BannerInfo> callback) {
        return delegate.execute(request, callback);
    }

    @Override
    public FetchCall<LogInfo> execute(LogQuery request, FetchCallback<LogQuery, LogInfo> callback) {
        return delegate.execute(request, callback);
    }

    @Override
    public FetchCall<CouponInfo> execute(CouponQuery request, FetchCallback<CouponQuery, CouponInfo> callback) {
        return delegate.execute(request, callback);
    }

    @Override
    public FetchCall<MenuInfo> execute(MenuQuery request, FetchCallback<MenuQuery, MenuInfo> callback) {
        return delegate.execute(request, callback);
    }

    @Override
    public FetchCall<ShareInfo> execute(ShareQuery request, FetchCallback<ShareQuery, ShareInfo> callback) {
        return delegate.execute(request, callback);
    }

    @Override
    public FetchCall<SessionHandle> execute(AuthSession request, FetchCallback<AuthSession, SessionHandle> callback) {
        return delegate.execute(request, callback);
    }

    @Override
    public FetchCall<FeedInfo> execute(FeedQuery request, FetchCallback<FeedQuery, FeedInfo> callback) {
        return delegate.execute(request, callback);
    }

    /**
     * LoginSession and FetchInput both yield FetchResult, but they are separate overloads that
     * reach separate delegate methods.
     */
    @Override
    public FetchCall<FetchResult> execute(LoginSession request, FetchCallback<LoginSession, FetchResult> callback) {
        return delegate.execute(request, callback);
    }

    @Override
    public FetchCall<SubscriptionInfo> execute(SubscriptionQuery request, FetchCallback<SubscriptionQuery, SubscriptionInfo> callback) {
        return delegate.execute(request, callback);
    }

    /**
     * MessageQuery is paired with an AuthConfig result here and in its synchronous form. The
     * interface fixes that pairing, and this method only passes it through.
     */
    @Override
    public FetchCall<AuthConfig> execute(MessageQuery request, FetchCallback<MessageQuery, AuthConfig> callback) {
        return delegate.execute(request, callback);
    }

    @Override
    public FetchCall<MessageInfo> execute(MessageThreadQuery request, FetchCallback<MessageThreadQuery, MessageInfo> callback) {
        return delegate.execute(request, callback);
    }

    @Override
    public FetchCall<AccountInfo> execute(AccountQuery request, FetchCallback<AccountQuery, AccountInfo> callback) {
        return delegate.execute(request, callback);
    }

    @Override
    public FetchCall<AppSettingsResult> execute(AppSettings request, FetchCallback<AppSettings, AppSettingsResult> callback) {
        return delegate.execute(request, callback);
    }

    @Override
    public FetchCall<FetchResponse> execute(TokenRequest request, FetchCallback<TokenRequest, FetchResponse> callback) {
        return delegate.execute(request, callback);
    }

    @Override
    public FetchCall<PrefInfo> execute(PrefQuery request, FetchCallback<PrefQuery, PrefInfo> callback) {
        return delegate.execute(request, callback);
    }

    @Override
    public FetchCall<ConfigInfo> execute(ConfigQuery request, FetchCallback<ConfigQuery, ConfigInfo> callback) {
        return delegate.execute(request, callback);
    }

    /**
     * Synchronous forms return the delegate's result directly. FetchFailure and FetchException
     * from the delegate propagate unchanged, because nothing is caught, wrapped or retried here.
     */
    @Override
    public UserResult execute(UserRequest request) throws FetchFailure, FetchException {
        return delegate.execute(request);
    }

    @Override
    public OrderInfo execute(OrderQuery request) throws FetchFailure, FetchException {
        return delegate.execute(request);
    }

    @Override
    public BannerInfo execute(BannerQuery request) throws FetchFailure, FetchException {
        return delegate.execute(request);
    }

    @Override
    public ReviewInfo execute(ReviewQuery request) throws FetchFailure, FetchException {
        return delegate.execute(request);
    }

    @Override
    public VoteInfo execute(VoteQuery request) throws FetchFailure, FetchException {
        return delegate.execute(request);
    }

    @Override
    public MenuInfo execute(MenuQuery request) throws FetchFailure, FetchException {
        return delegate.execute(request);
    }

    @Override
    public CartInfo execute(CartQuery request) throws FetchFailure, FetchException {
        return delegate.execute(request);
    }

    @Override
    public OwnerInfo execute(OwnerQuery request) throws FetchFailure, FetchException {
        return delegate.execute(request);
    }

    @Override
    public FetchResponse execute(TokenRequest request) throws FetchFailure, FetchException {
        return delegate.execute(request);
    }

    @Override
    public TagInfo execute(TagQuery request) throws FetchFailure, FetchException {
        return delegate.execute(request);
    }

    @Override
    public ShareInfo execute(ShareQuery request) throws FetchFailure, FetchException {
        return delegate.execute(request);
    }

    @Override
    public UserProfile execute(UserQuery request) throws FetchFailure, FetchException {
        return delegate.execute(request);
    }

    @Override
    public DeviceInfo execute(DeviceQuery request) throws FetchFailure, FetchException {
        return delegate.execute(request);
    }

    @Override
    public SearchResult execute(SearchQuery request) throws FetchFailure, FetchException {
        return delegate.execute(request);
    }

    @Override
    public ItemResult execute(ItemQuery request) throws FetchFailure, FetchException {
        return delegate.execute(request);
    }

    @Override
    public MessageInfo execute(MessageThreadQuery request) throws FetchFailure, FetchException {
        return delegate.execute(request);
    }

    @Override
    public ImageInfo execute(ImageQuery request) throws FetchFailure, FetchException {
        return delegate.execute(request);
    }

    @Override
    public NoticeInfo execute(NoticeQuery request) throws FetchFailure, FetchException {
        return delegate.execute(request);
    }

    @Override
    public ResourceIds execute(ResourceQuery request) throws FetchFailure, FetchException {
        return delegate.execute(request);
    }

    @Override
    public ReportInfo execute(ReportQuery request) throws FetchFailure, FetchException {
        return delegate.execute(request);
    }

    @Override
    public PrefInfo execute(PrefQuery request) throws FetchFailure, FetchException {
        return delegate.execute(request);
    }

    @Override
    public ListResult execute(ListQuery request) throws FetchFailure, FetchException {
        return delegate.execute(request);
    }

    @Override
    public LogInfo execute(LogQuery request) throws FetchFailure, FetchException {
        return delegate.execute(request);
    }

    @Override
    public ConfigInfo execute(ConfigQuery request) throws FetchFailure, FetchException {
        return delegate.execute(request);
    }

    @Override
    public ProfileInfo execute(ProfileQuery request) throws FetchFailure, FetchException {
        return delegate.execute(request);
    }

    @Override
    public SubscriptionInfo execute(SubscriptionQuery request) throws FetchFailure, FetchException {
        return delegate.execute(request);
    }

    @Override
    public AppSettingsResult execute(AppSettings request) throws FetchFailure, FetchException {
        return delegate.execute(request);
    }

    @Override
    public PaymentInfo execute(PaymentQuery request) throws FetchFailure, FetchException {
        return delegate.execute(request);
    }

    @Override
    public ChannelInfo execute(ChannelQuery request) throws FetchFailure, FetchException {
        return delegate.execute(request);
    }

    @Override
    public AddressInfo execute(AddressQuery request) throws FetchFailure, FetchException {
        return delegate.execute(request);
    }

    /**
     * The interface declares this synchronous TokenInput form as call, not execute. A caller
     * looking for execute(TokenInput) finds only the asynchronous overload, which needs a
     * callback.
     */
    @Override
    public RefreshResult call(TokenInput request) throws FetchFailure, FetchException {
        return delegate.call(request);
    }

    @Override
    public CategoryInfo execute(CategoryQuery request) throws FetchFailure, FetchException {
        return delegate.execute(request);
    }

    @Override
    public AuthConfig execute(MessageQuery request) throws FetchFailure, FetchException {
        return delegate.execute(request);
    }

    @Override
    public SessionHandle execute(AuthSession request) throws FetchFailure, FetchException {
        return delegate.execute(request);
    }

    @Override
    public SyncResult execute(SyncRequest request) throws FetchFailure, FetchException {
        return delegate.execute(request);
    }

    @Override
    public FeedInfo execute(FeedQuery request) throws FetchFailure, FetchException {
        return delegate.execute(request);
    }

    @Override
    public FetchResult execute(FetchInput request) throws FetchFailure, FetchException {
        return delegate.execute(request);
    }

    @Override
    public FetchResult execute(LoginSession request) throws FetchFailure, FetchException {
        return delegate.execute(request);
    }

    @Override
    public CouponInfo execute(CouponQuery request) throws FetchFailure, FetchException {
        return delegate.execute(request);
    }

    @Override
    public AccountInfo execute(AccountQuery request) throws FetchFailure, FetchException {
        return delegate.execute(request);
    }

    /**
     * Declares only FetchFailure, so FetchException cannot come out of serialize.
     */
    @Override
    public String serialize(SerializeInput input) throws FetchFailure {
        return delegate.serialize(input);
    }

    /**
     * Data, key and time are forwarded unchanged, and only FetchFailure is declared. Any handling
     * of the key or the time value happens in the delegate.
     */
    @Override
    public String sign(String data, String key, long time) throws FetchFailure {
        return delegate.sign(data, key, time);
    }

    /**
     * The listener is replaced on the delegate only. This class keeps no copy of it, so there is
     * nothing here to update alongside it.
     */
    @Override
    public void setListener(FetchListener listener) {
        delegate.setListener(listener);
    }

    /**
     * Returns the delegate's boolean as is. A false result and a thrown FetchFailure or
     * FetchException are different outcomes, and the caller has to tell them apart.
     */
    @Override
    public boolean verify(String data, String signature) throws FetchFailure, FetchException {
        return delegate.verify(data, signature);
    }

    /**
     * A ResourceQuery can go through execute, sendOrThrow, send or writeTo. Each one forwards to
     * its own delegate method, so any difference in how they behave lives in the ApiClient, not
     * here.
     */
    @Override
    public ResourceIds sendOrThrow(ResourceQuery request) throws FetchFailure, FetchException {
        return delegate.sendOrThrow(request);
    }

    @Override
    public FetchCall<ResourceIds> send(ResourceQuery request, FetchCallback<ResourceQuery, ResourceIds> callback) {
        return delegate.send(request, callback);
    }

    /**
     * Declares no checked exception. How base and path are joined is decided only by the delegate.
     */
    @Override
    public String buildUrl(String base, String path) {
        return delegate.buildUrl(base, path);
    }

    /**
     * This is the only method that declares IOException instead of the fetch exceptions, so
     * callers handle a different failure type here.
     */
    @Override
    public void writeTo(ResourceQuery request) throws IOException {
        delegate.writeTo(request);
    }
}
