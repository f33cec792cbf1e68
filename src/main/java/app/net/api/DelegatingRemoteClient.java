/*
 * Exposes the ApiService operations through one ApiClient that each constructor builds, and passes
 * every call straight to it. Each synchronous method hands its arguments to the delegate method of
 * the same name and returns that method's result, letting any declared exception propagate. Each
 * Async method returns the delegate's FetchCall for the same request and callback. The only state
 * is the delegate field, set during construction, so the Context, base URL and listeners chosen
 * then apply to every later call. No request, response, callback or hook is inspected, changed or
 * cached on the way through.
 */
package app.net.api;

import app.net.api.callback.FetchCallback;
import app.net.api.hook.event.RequestHook;
import app.net.api.model.AppSettings;
import app.net.api.model.AuthConfig;
import app.net.api.model.AuthSubCategoryRequest;
import app.net.api.model.AuthSubCategoryResponse;
import app.net.api.model.AuthorizeRequest;
import app.net.api.model.AuthorizeResponse;
import app.net.api.model.BookAuthenticationRequest;
import app.net.api.model.BookAuthenticationResponse;
import app.net.api.model.BookDetailRequest;
import app.net.api.model.BookDetailResponse;
import app.net.api.model.BookListRequest;
import app.net.api.model.BookListResponse;
import app.net.api.model.BookReviewPageRequest;
import app.net.api.model.BookSearchRequest;
import app.net.api.model.CategoryRequest;
import app.net.api.model.CategoryResponse;
import app.net.api.model.CheckSignRequest;
import app.net.api.model.CheckSignResponse;
import app.net.api.model.ContentRequest;
import app.net.api.model.ContentResponse;
import app.net.api.model.CustomDetailRequest;
import app.net.api.model.CustomDetailResponse;
import app.net.api.model.CustomSubCategoryRequest;
import app.net.api.model.CustomSubCategoryResponse;
import app.net.api.model.DeleteFeedbackRequest;
import app.net.api.model.DeleteFeedbackResponse;
import app.net.api.model.DeviceBookListRequest;
import app.net.api.model.DeviceBookListResponse;
import app.net.api.model.DrmVipRequest;
import app.net.api.model.DrmVipResponse;
import app.net.api.model.ExchangeCheckResponse;
import app.net.api.model.FavoriteRequest;
import app.net.api.model.FavoriteResponse;
import app.net.api.model.FetchInput;
import app.net.api.model.FetchResult;
import app.net.api.model.LoadRequest;
import app.net.api.model.LoadResponse;
import app.net.api.model.LookupRequest;
import app.net.api.model.LookupResponse;
import app.net.api.model.MergeOrderCreateRequest;
import app.net.api.model.MergeOrderCreateResponse;
import app.net.api.model.MergePurchaseDetailRequest;
import app.net.api.model.MergePurchaseDetailResponse;
import app.net.api.model.MergePurchaseRedeemRequest;
import app.net.api.model.MergePurchaseRedeemResponse;
import app.net.api.model.OfficialContentRequest;
import app.net.api.model.OfficialContentResponse;
import app.net.api.model.OtherTagsRequest;
import app.net.api.model.OtherTagsResponse;
import app.net.api.model.PrivateBookRequest;
import app.net.api.model.PrivateBookResponse;
import app.net.api.model.ProxyContentRequest;
import app.net.api.model.ProxyContentResponse;
import app.net.api.model.PushConfig;
import app.net.api.model.QueryRequest;
import app.net.api.model.QueryResponse;
import app.net.api.model.ReportRequest;
import app.net.api.model.ReportResponse;
import app.net.api.model.SearchHiddenwordsRequest;
import app.net.api.model.SearchHiddenwordsResponse;
import app.net.api.model.SearchHistoryRequest;
import app.net.api.model.SearchHistoryResponse;
import app.net.api.model.SearchTagsRequest;
import app.net.api.model.SearchTagsResponse;
import app.net.api.model.SignPayload;
import app.net.api.model.SubCategoryRequest;
import app.net.api.model.SubCategoryResponse;
import app.net.api.model.SubmitRequest;
import app.net.api.model.SubmitResponse;
import app.net.api.model.TokenRequest;
import app.net.api.model.TokenResponse;
import app.net.api.model.UnlockRulesRequest;
import app.net.api.model.UnlockRulesResponse;
import app.net.api.model.UpdatePushConfigResponse;
import app.net.api.model.UserInfo;
import app.net.api.model.UserInfoRequest;
import app.net.api.model.VendorBindMobileRequest;
import app.net.api.model.VendorBindMobileResponse;
import app.net.api.model.VendorLoginRequest;
import app.net.api.model.VendorLoginResponse;
import app.net.api.remote.listener.FetchListener;
import app.net.api.task.FetchCall;

import android.content.Context;

import java.io.IOException;

/**
 * Because the class implements ApiService itself, a caller typed against that interface can hold
 * this wrapper; apart from the constructors, every method is a single forwarding statement.
 */
public class DelegatingRemoteClient implements ApiService {
    /**
     * Typed as the interface rather than ApiClient, so the forwards here can use only what
     * ApiService declares. It is private and assigned only in the constructors, so after
     * construction every call reaches the same ApiClient instance.
     */
    private ApiService delegate;

    /**
     * Builds the delegate without a base URL argument, so whatever address ApiClient uses in that
     * case applies. Both listeners go to it as given; neither is checked for null here.
     */
    public DelegatingRemoteClient(Context context, FetchListener listener, ApiCallback listener1) {
        delegate = new ApiClient(context, listener, listener1);
    }

    /**
     * Convenience form for callers with no ApiCallback. It chains to the four-argument constructor
     * with null in that slot, so both forms build the delegate the same way.
     */
    public DelegatingRemoteClient(Context context, String baseUrl, FetchListener listener) {
        // Example: new DelegatingRemoteClient(ctx, url, l) ends up as new ApiClient(ctx, url, l,
        // null) through the constructor below.
        this(context, baseUrl, listener, null);
    }

    /**
     * Context, baseUrl and both listeners reach ApiClient unchanged. Any check on an empty or
     * malformed baseUrl happens in ApiClient, not in this class.
     */
    public DelegatingRemoteClient(Context context, String baseUrl, FetchListener listener, ApiCallback listener1) {
        delegate = new ApiClient(context, baseUrl, listener, listener1);
    }

    /**
     * Synchronous forms return the delegate's response object itself and let FetchFailure or
     * FetchException propagate unwrapped, so callers catch the same types they would from
     * ApiClient directly.
     */
    @Override
    public TokenResponse accessToken(TokenRequest request) throws FetchFailure, FetchException {
        // A null request is passed on as is, because this class adds no guard before the forward.
        return delegate.accessToken(request);
    }

    /**
     * The asynchronous forms return the delegate's FetchCall as is and declare no checked
     * exceptions, so no FetchFailure or FetchException can be thrown from them.
     */
    @Override
    public FetchCall<TokenResponse> accessTokenAsync(TokenRequest request, FetchCallback<TokenRequest, TokenResponse> callback) {
        return delegate.accessTokenAsync(request, callback);
    }

    /**
     * URL, param and timestamp are forwarded unchanged, and only FetchFailure is declared. Any
     * handling of the timestamp value happens in the delegate.
     */
    @Override
    public String signToken(String authorizeUrl, String param, long timestamp) throws FetchFailure {
        // Example: signToken(url, p, 0L) sends the literal 0L along; nothing here swaps in the
        // current time.
        return delegate.signToken(authorizeUrl, param, timestamp);
    }

    /**
     * Declares only FetchFailure, so FetchException cannot come out of sign.
     */
    @Override
    public String sign(SignPayload payload) throws FetchFailure {
        // The payload object is handed over as is, so any change the delegate makes to it is
        // visible to the caller afterwards.
        return delegate.sign(payload);
    }

    /**
     * Category lookups come in four variants here (plain, sub, custom sub and auth sub). Each has
     * its own request and response types and its own delegate method, and no variant calls another
     * inside this class.
     */
    @Override
    public CategoryResponse category(CategoryRequest request) throws FetchFailure, FetchException {
        return delegate.category(request);
    }

    @Override
    public FetchCall<CategoryResponse> categoryAsync(CategoryRequest request, FetchCallback<CategoryRequest, CategoryResponse> callback) {
        // The callback given here is exactly the one the delegate receives. This class does not
        // wrap it, so it runs wherever and whenever ApiClient invokes it.
        return delegate.categoryAsync(request, callback);
    }

    /**
     * Sub-category results are not derived from a previous category call here; any link between
     * the two requests must be carried in the request object.
     */
    @Override
    public SubCategoryResponse subCategory(SubCategoryRequest request) throws FetchFailure, FetchException {
        return delegate.subCategory(request);
    }

    @Override
    public FetchCall<SubCategoryResponse> subCategoryAsync(SubCategoryRequest request, FetchCallback<SubCategoryRequest, SubCategoryResponse> callback) {
        return delegate.subCategoryAsync(request, callback);
    }

    /**
     * The custom sub-category call has its own request type, and it reaches its own delegate
     * method rather than subCategory.
     */
    @Override
    public CustomSubCategoryResponse customSubCategory(CustomSubCategoryRequest request) throws FetchFailure, FetchException {
        return delegate.customSubCategory(request);
    }

    @Override
    public FetchCall<CustomSubCategoryResponse> customSubCategoryAsync(CustomSubCategoryRequest request, FetchCallback<CustomSubCategoryRequest, CustomSubCategoryResponse> callback) {
        return delegate.customSubCategoryAsync(request, callback);
    }

    /**
     * The auth sub-category pair forwards the same way; any authentication the request needs is
     * attached by the caller or the delegate, since this class adds nothing.
     */
    @Override
    public AuthSubCategoryResponse authSubCategory(AuthSubCategoryRequest request) throws FetchFailure, FetchException {
        return delegate.authSubCategory(request);
    }

    @Override
    public FetchCall<AuthSubCategoryResponse> authSubCategoryAsync(AuthSubCategoryRequest request, FetchCallback<AuthSubCategoryRequest, AuthSubCategoryResponse> callback) {
        return delegate.authSubCategoryAsync(request, callback);
    }

    /**
     * The synchronous result is whatever the delegate returns, including null if the delegate
     * returns null, since nothing here checks it.
     */
    @Override
    public BookListResponse bookList(BookListRequest request) throws FetchFailure, FetchException {
        return delegate.bookList(request);
    }

    @Override
    public FetchCall<BookListResponse> bookListAsync(BookListRequest request, FetchCallback<BookListRequest, BookListResponse> callback) {
        return delegate.bookListAsync(request, callback);
    }

    /**
     * Book detail forwards as is; its response is not cached, so two calls with the same request
     * reach the delegate twice.
     */
    @Override
    public BookDetailResponse bookDetail(BookDetailRequest request) throws FetchFailure, FetchException {
        return delegate.bookDetail(request);
    }

    @Override
    public FetchCall<BookDetailResponse> bookDetailAsync(BookDetailRequest request, FetchCallback<BookDetailRequest, BookDetailResponse> callback) {
        return delegate.bookDetailAsync(request, callback);
    }

    /**
     * customDetail is separate from bookDetail above; neither falls back to the other when it
     * fails.
     */
    @Override
    public CustomDetailResponse customDetail(CustomDetailRequest request) throws FetchFailure, FetchException {
        return delegate.customDetail(request);
    }

    @Override
    public FetchCall<CustomDetailResponse> customDetailAsync(CustomDetailRequest request, FetchCallback<CustomDetailRequest, CustomDetailResponse> callback) {
        return delegate.customDetailAsync(request, callback);
    }

    /**
     * Tag lookups, otherTags here and searchTags below, each map one to one onto their delegate
     * twins.
     */
    @Override
    public OtherTagsResponse otherTags(OtherTagsRequest request) throws FetchFailure, FetchException {
        return delegate.otherTags(request);
    }

    @Override
    public FetchCall<OtherTagsResponse> otherTagsAsync(OtherTagsRequest request, FetchCallback<OtherTagsRequest, OtherTagsResponse> callback) {
        return delegate.otherTagsAsync(request, callback);
    }

    @Override
    public SearchTagsResponse searchTags(SearchTagsRequest request) throws FetchFailure, FetchException {
        return delegate.searchTags(request);
    }

    @Override
    public FetchCall<SearchTagsResponse> searchTagsAsync(SearchTagsRequest request, FetchCallback<SearchTagsRequest, SearchTagsResponse> callback) {
        return delegate.searchTagsAsync(request, callback);
    }

    /**
     * The declared result type here is AuthConfig, matching ApiService. The value comes back
     * exactly as delegate.bookSearch returns it, so callers receive that type.
     */
    @Override
    public AuthConfig bookSearch(BookSearchRequest request) throws FetchFailure, FetchException {
        return delegate.bookSearch(request);
    }

    /**
     * The Async callback is typed on BookSearchRequest and AuthConfig, the same pair as the
     * synchronous form, so both paths yield the same result type.
     */
    @Override
    public FetchCall<AuthConfig> bookSearchAsync(BookSearchRequest request, FetchCallback<BookSearchRequest, AuthConfig> callback) {
        return delegate.bookSearchAsync(request, callback);
    }

    /**
     * Hidden-word and search-history lookups keep no search state here; each call stands alone.
     */
    @Override
    public SearchHiddenwordsResponse searchHiddenwords(SearchHiddenwordsRequest request) throws FetchFailure, FetchException {
        return delegate.searchHiddenwords(request);
    }

    @Override
    public FetchCall<SearchHiddenwordsResponse> searchHiddenwordsAsync(SearchHiddenwordsRequest request, FetchCallback<SearchHiddenwordsRequest, SearchHiddenwordsResponse> callback) {
        return delegate.searchHiddenwordsAsync(request, callback);
    }

    @Override
    public SearchHistoryResponse searchHistory(SearchHistoryRequest request) throws FetchFailure, FetchException {
        return delegate.searchHistory(request);
    }

    @Override
    public FetchCall<SearchHistoryResponse> searchHistoryAsync(SearchHistoryRequest request, FetchCallback<SearchHistoryRequest, SearchHistoryResponse> callback) {
        return delegate.searchHistoryAsync(request, callback);
    }

    /**
     * Authentication, private book, unlock rules and DRM VIP calls forward like the rest. Any
     * token or session state they rely on lives in the delegate, because this class stores none.
     */
    @Override
    public BookAuthenticationResponse bookAuthentication(BookAuthenticationRequest request) throws FetchFailure, FetchException {
        return delegate.bookAuthentication(request);
    }

    @Override
    public FetchCall<BookAuthenticationResponse> bookAuthenticationAsync(BookAuthenticationRequest request, FetchCallback<BookAuthenticationRequest, BookAuthenticationResponse> callback) {
        return delegate.bookAuthenticationAsync(request, callback);
    }

    @Override
    public PrivateBookResponse privateBook(PrivateBookRequest request) throws FetchFailure, FetchException {
        return delegate.privateBook(request);
    }

    @Override
    public FetchCall<PrivateBookResponse> privateBookAsync(PrivateBookRequest request, FetchCallback<PrivateBookRequest, PrivateBookResponse> callback) {
        return delegate.privateBookAsync(request, callback);
    }

    @Override
    public UnlockRulesResponse unlockRules(UnlockRulesRequest request) throws FetchFailure, FetchException {
        return delegate.unlockRules(request);
    }

    @Override
    public FetchCall<UnlockRulesResponse> unlockRulesAsync(UnlockRulesRequest request, FetchCallback<UnlockRulesRequest, UnlockRulesResponse> callback) {
        return delegate.unlockRulesAsync(request, callback);
    }

    @Override
    public DrmVipResponse drmVip(DrmVipRequest request) throws FetchFailure, FetchException {
        return delegate.drmVip(request);
    }

    @Override
    public FetchCall<DrmVipResponse> drmVipAsync(DrmVipRequest request, FetchCallback<DrmVipRequest, DrmVipResponse> callback) {
        return delegate.drmVipAsync(request, callback);
    }

    /**
     * getContent, proxyGetContent and officialContent are three separate delegate methods.
     * Choosing between them is up to the caller, since nothing here routes one to another or
     * retries on a different one.
     */
    @Override
    public ContentResponse getContent(ContentRequest request) throws FetchFailure, FetchException {
        return delegate.getContent(request);
    }

    @Override
    public FetchCall<ContentResponse> getContentAsync(ContentRequest request, FetchCallback<ContentRequest, ContentResponse> callback) {
        return delegate.getContentAsync(request, callback);
    }

    @Override
    public ProxyContentResponse proxyGetContent(ProxyContentRequest request) throws FetchFailure, FetchException {
        return delegate.proxyGetContent(request);
    }

    @Override
    public FetchCall<ProxyContentResponse> proxyGetContentAsync(ProxyContentRequest request, FetchCallback<ProxyContentRequest, ProxyContentResponse> callback) {
        return delegate.proxyGetContentAsync(request, callback);
    }

    @Override
    public OfficialContentResponse officialContent(OfficialContentRequest request) throws FetchFailure, FetchException {
        return delegate.officialContent(request);
    }

    @Override
    public FetchCall<OfficialContentResponse> officialContentAsync(OfficialContentRequest request, FetchCallback<OfficialContentRequest, OfficialContentResponse> callback) {
        return delegate.officialContentAsync(request, callback);
    }

    /**
     * The merge purchase detail and order create calls, and customMergePurchaseRedeem further
     * down, each reach their own delegate method. No order of calls is enforced here, so if the
     * delegate or server needs detail before create, the caller has to keep that order.
     */
    @Override
    public MergePurchaseDetailResponse mergePurchaseDetail(MergePurchaseDetailRequest request) throws FetchFailure, FetchException {
        return delegate.mergePurchaseDetail(request);
    }

    @Override
    public FetchCall<MergePurchaseDetailResponse> mergePurchaseDetailAsync(MergePurchaseDetailRequest request, FetchCallback<MergePurchaseDetailRequest, MergePurchaseDetailResponse> callback) {
        return delegate.mergePurchaseDetailAsync(request, callback);
    }

    @Override
    public MergeOrderCreateResponse mergeOrderCreate(MergeOrderCreateRequest request) throws FetchFailure, FetchException {
        return delegate.mergeOrderCreate(request);
    }

    @Override
    public FetchCall<MergeOrderCreateResponse> mergeOrderCreateAsync(MergeOrderCreateRequest request, FetchCallback<MergeOrderCreateRequest, MergeOrderCreateResponse> callback) {
        return delegate.mergeOrderCreateAsync(request, callback);
    }

    /**
     * checkSign sends a request object to the delegate, which is a different delegate method from
     * the local sign and signToken methods above; none of them calls another here.
     */
    @Override
    public CheckSignResponse checkSign(CheckSignRequest request) throws FetchFailure, FetchException {
        return delegate.checkSign(request);
    }

    @Override
    public FetchCall<CheckSignResponse> checkSignAsync(CheckSignRequest request, FetchCallback<CheckSignRequest, CheckSignResponse> callback) {
        return delegate.checkSignAsync(request, callback);
    }

    /**
     * Favorites forward unchanged, with no paging or merging of results in this class.
     */
    @Override
    public FavoriteResponse myFavorite(FavoriteRequest request) throws FetchFailure, FetchException {
        return delegate.myFavorite(request);
    }

    @Override
    public FetchCall<FavoriteResponse> myFavoriteAsync(FavoriteRequest request, FetchCallback<FavoriteRequest, FavoriteResponse> callback) {
        return delegate.myFavoriteAsync(request, callback);
    }

    /**
     * exchangeCheck takes an AppSettings object as its request, and the Async form below types its
     * callback on AppSettings too.
     */
    @Override
    public ExchangeCheckResponse exchangeCheck(AppSettings request) throws FetchFailure, FetchException {
        return delegate.exchangeCheck(request);
    }

    @Override
    public FetchCall<ExchangeCheckResponse> exchangeCheckAsync(AppSettings request, FetchCallback<AppSettings, ExchangeCheckResponse> callback) {
        return delegate.exchangeCheckAsync(request, callback);
    }

    /**
     * Feedback deletion has no confirmation step here; one call leads to one delegate call.
     */
    @Override
    public DeleteFeedbackResponse customDeleteFeedback(DeleteFeedbackRequest request) throws FetchFailure, FetchException {
        return delegate.customDeleteFeedback(request);
    }

    @Override
    public FetchCall<DeleteFeedbackResponse> customDeleteFeedbackAsync(DeleteFeedbackRequest request, FetchCallback<DeleteFeedbackRequest, DeleteFeedbackResponse> callback) {
        return delegate.customDeleteFeedbackAsync(request, callback);
    }

    /**
     * The push config object is the request itself, and it is passed on without copying or
     * validation.
     */
    @Override
    public UpdatePushConfigResponse customUpdatePushConfig(PushConfig request) throws FetchFailure, FetchException {
        return delegate.customUpdatePushConfig(request);
    }

    @Override
    public FetchCall<UpdatePushConfigResponse> customUpdatePushConfigAsync(PushConfig request, FetchCallback<PushConfig, UpdatePushConfigResponse> callback) {
        return delegate.customUpdatePushConfigAsync(request, callback);
    }

    /**
     * The redeem result is returned unchanged; checking it against an earlier order is left to the
     * caller.
     */
    @Override
    public MergePurchaseRedeemResponse customMergePurchaseRedeem(MergePurchaseRedeemRequest request) throws FetchFailure, FetchException {
        return delegate.customMergePurchaseRedeem(request);
    }

    @Override
    public FetchCall<MergePurchaseRedeemResponse> customMergePurchaseRedeemAsync(MergePurchaseRedeemRequest request, FetchCallback<MergePurchaseRedeemRequest, MergePurchaseRedeemResponse> callback) {
        return delegate.customMergePurchaseRedeemAsync(request, callback);
    }

    /**
     * The four vendor calls share no state here. A login result is not stored, so later vendor
     * calls depend on whatever the delegate or the caller keeps.
     */
    @Override
    public VendorLoginResponse vendorLogin(VendorLoginRequest request) throws FetchFailure, FetchException {
        return delegate.vendorLogin(request);
    }

    @Override
    public FetchCall<VendorLoginResponse> vendorLoginAsync(VendorLoginRequest request, FetchCallback<VendorLoginRequest, VendorLoginResponse> callback) {
        return delegate.vendorLoginAsync(request, callback);
    }

    /**
     * Binding a mobile number forwards the request as given; input checks, if any, belong to the
     * delegate.
     */
    @Override
    public VendorBindMobileResponse vendorBindMobile(VendorBindMobileRequest request) throws FetchFailure, FetchException {
        return delegate.vendorBindMobile(request);
    }

    @Override
    public FetchCall<VendorBindMobileResponse> vendorBindMobileAsync(VendorBindMobileRequest request, FetchCallback<VendorBindMobileRequest, VendorBindMobileResponse> callback) {
        return delegate.vendorBindMobileAsync(request, callback);
    }

    /**
     * vendorUserInfo returns the model type UserInfo directly rather than a wrapper response, and
     * its Async form carries that same type.
     */
    @Override
    public UserInfo vendorUserInfo(UserInfoRequest request) throws FetchFailure, FetchException {
        return delegate.vendorUserInfo(request);
    }

    @Override
    public FetchCall<UserInfo> vendorUserInfoAsync(UserInfoRequest request, FetchCallback<UserInfoRequest, UserInfo> callback) {
        return delegate.vendorUserInfoAsync(request, callback);
    }

    /**
     * The device book list is fetched through its own delegate method, separate from bookList.
     */
    @Override
    public DeviceBookListResponse vendorDeviceBookList(DeviceBookListRequest request) throws FetchFailure, FetchException {
        return delegate.vendorDeviceBookList(request);
    }

    @Override
    public FetchCall<DeviceBookListResponse> vendorDeviceBookListAsync(DeviceBookListRequest request, FetchCallback<DeviceBookListRequest, DeviceBookListResponse> callback) {
        return delegate.vendorDeviceBookListAsync(request, callback);
    }

    /**
     * customAddBookReviewPage returns the general FetchResult, the same type that fetch returns
     * below.
     */
    @Override
    public FetchResult customAddBookReviewPage(BookReviewPageRequest request) throws FetchFailure, FetchException {
        return delegate.customAddBookReviewPage(request);
    }

    @Override
    public FetchCall<FetchResult> customAddBookReviewPageAsync(BookReviewPageRequest request, FetchCallback<BookReviewPageRequest, FetchResult> callback) {
        return delegate.customAddBookReviewPageAsync(request, callback);
    }

    /**
     * An AuthorizeRequest can go through authorizeWithUrl, authorize, their Async forms or
     * sendAuthorize. Each one forwards to its own delegate method, so any difference in how they
     * behave lives in the ApiClient, not here.
     */
    @Override
    public AuthorizeResponse authorizeWithUrl(AuthorizeRequest request) throws FetchFailure, FetchException {
        return delegate.authorizeWithUrl(request);
    }

    @Override
    public FetchCall<AuthorizeResponse> authorizeWithUrlAsync(AuthorizeRequest request, FetchCallback<AuthorizeRequest, AuthorizeResponse> callback) {
        // The callback type pairs AuthorizeRequest with AuthorizeResponse, the same pair used by
        // authorizeAsync below.
        return delegate.authorizeWithUrlAsync(request, callback);
    }

    /**
     * authorizeAsync is declared before authorize; order in the class has no effect, and each
     * still maps onto its own delegate method.
     */
    @Override
    public FetchCall<AuthorizeResponse> authorizeAsync(AuthorizeRequest request, FetchCallback<AuthorizeRequest, AuthorizeResponse> callback) {
        return delegate.authorizeAsync(request, callback);
    }

    @Override
    public AuthorizeResponse authorize(AuthorizeRequest request) throws FetchFailure, FetchException {
        return delegate.authorize(request);
    }

    /**
     * sendAuthorize returns nothing and declares IOException instead of FetchFailure or
     * FetchException, so callers handle a different failure type. The exception comes straight
     * from the delegate.
     */
    @Override
    public void sendAuthorize(AuthorizeRequest request) throws IOException {
        delegate.sendAuthorize(request);
    }

    /**
     * fetch takes the general FetchInput; the specific calls above do not pass through it here,
     * since each forwards on its own.
     */
    @Override
    public FetchResult fetch(FetchInput request) throws FetchFailure, FetchException {
        return delegate.fetch(request);
    }

    @Override
    public FetchCall<FetchResult> fetchAsync(FetchInput request, FetchCallback<FetchInput, FetchResult> callback) {
        return delegate.fetchAsync(request, callback);
    }

    /**
     * Query, load, submit, report and lookup follow the same pattern: the same request goes in and
     * the delegate's response or exception comes out.
     */
    @Override
    public QueryResponse query(QueryRequest request) throws FetchFailure, FetchException {
        return delegate.query(request);
    }

    @Override
    public FetchCall<QueryResponse> queryAsync(QueryRequest request, FetchCallback<QueryRequest, QueryResponse> callback) {
        return delegate.queryAsync(request, callback);
    }

    @Override
    public LoadResponse load(LoadRequest request) throws FetchFailure, FetchException {
        return delegate.load(request);
    }

    @Override
    public FetchCall<LoadResponse> loadAsync(LoadRequest request, FetchCallback<LoadRequest, LoadResponse> callback) {
        return delegate.loadAsync(request, callback);
    }

    /**
     * A submit that fails with an exception is not retried here, so a caller that retries may
     * reach the delegate more than once.
     */
    @Override
    public SubmitResponse submit(SubmitRequest request) throws FetchFailure, FetchException {
        return delegate.submit(request);
    }

    @Override
    public FetchCall<SubmitResponse> submitAsync(SubmitRequest request, FetchCallback<SubmitRequest, SubmitResponse> callback) {
        return delegate.submitAsync(request, callback);
    }

    /**
     * Report forwards unchanged; any batching of reports happens outside this class.
     */
    @Override
    public ReportResponse report(ReportRequest request) throws FetchFailure, FetchException {
        return delegate.report(request);
    }

    @Override
    public FetchCall<ReportResponse> reportAsync(ReportRequest request, FetchCallback<ReportRequest, ReportResponse> callback) {
        return delegate.reportAsync(request, callback);
    }

    @Override
    public LookupResponse lookup(LookupRequest request) throws FetchFailure, FetchException {
        return delegate.lookup(request);
    }

    @Override
    public FetchCall<LookupResponse> lookupAsync(LookupRequest request, FetchCallback<LookupRequest, LookupResponse> callback) {
        return delegate.lookupAsync(request, callback);
    }

    /**
     * verify returns the delegate's boolean. A false result and a thrown FetchFailure or
     * FetchException are distinct outcomes that this class passes through without merging.
     */
    @Override
    public boolean verify(String data, String signature) throws FetchFailure, FetchException {
        return delegate.verify(data, signature);
    }

    /**
     * resolve declares no checked exception and forwards both strings in the same order; swapping
     * first and second here would change what the delegate receives.
     */
    @Override
    public String resolve(String first, String second) {
        return delegate.resolve(first, second);
    }

    /**
     * The hook is replaced on the delegate only. This class keeps no copy of it, so there is
     * nothing here to update alongside it.
     */
    @Override
    public void setHook(RequestHook hook) {
        // A null hook is passed along too; what null means for requests is decided by the
        // delegate.
        delegate.setHook(hook);
    }
}
