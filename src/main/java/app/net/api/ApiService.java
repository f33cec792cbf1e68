/*
 * Declares the client contract for the server API. Most endpoints come as a pair: a blocking
 * method returns a typed response or throws FetchFailure or FetchException, and an Async method
 * takes the same request plus a FetchCallback and returns a FetchCall handle instead of the
 * response. A handful of members break that pattern. signToken and sign return strings and declare
 * only FetchFailure, sendAuthorize returns nothing and declares IOException, verify returns a
 * boolean, and resolve declares no throws clause at all. setHook takes a RequestHook; the
 * interface holds no state, so how a hook takes part in calls is left to the implementation.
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
import app.net.api.task.FetchCall;

import java.io.IOException;

/**
 * 服务端 API 定义。
 * <p>
 * 调用方式：方法名形如 {@code xxx(...)} 是同步调用，形如
 * {@code xxxAsync(req, callback)} 是异步调用。
 */
public interface ApiService {

    /**
     * The caller's thread waits for the parsed TokenResponse. Both checked failure types are
     * declared, so callers must catch or rethrow each one separately.
     */
    TokenResponse accessToken(TokenRequest req) throws FetchFailure, FetchException;

    /**
     * The FetchCall comes back right away and the outcome goes to the callback. The callback is
     * parameterised by this exact request and response pair, so a callback written for another
     * endpoint will not compile here.
     */
    FetchCall<TokenResponse> accessTokenAsync(TokenRequest req,
            FetchCallback<TokenRequest, TokenResponse> callback);

    /**
     * Builds a String from a URL, a parameter string and a long timestamp. Only FetchFailure is
     * declared, so callers need not handle FetchException, and no asynchronous variant exists.
     */
    String signToken(String authorizeUrl, String param, long timestamp) throws FetchFailure;

    /**
     * Shares the exception contract of signToken but takes all inputs as one SignPayload object;
     * it also has no Async form.
     */
    String sign(SignPayload payload) throws FetchFailure;

    /**
     * The blocking and async forms share CategoryRequest, so a request built once can be passed to
     * either.
     */
    CategoryResponse category(CategoryRequest req) throws FetchFailure, FetchException;

    FetchCall<CategoryResponse> categoryAsync(CategoryRequest req,
            FetchCallback<CategoryRequest, CategoryResponse> callback);

    /**
     * Each sub-category flavour has its own request and response types. SubCategoryRequest cannot
     * be passed to customSubCategory or authSubCategory, so a wrong pairing fails at compile time.
     */
    SubCategoryResponse subCategory(SubCategoryRequest req) throws FetchFailure, FetchException;

    FetchCall<SubCategoryResponse> subCategoryAsync(SubCategoryRequest req,
            FetchCallback<SubCategoryRequest, SubCategoryResponse> callback);

    CustomSubCategoryResponse customSubCategory(CustomSubCategoryRequest req) throws FetchFailure, FetchException;

    FetchCall<CustomSubCategoryResponse> customSubCategoryAsync(CustomSubCategoryRequest req,
            FetchCallback<CustomSubCategoryRequest, CustomSubCategoryResponse> callback);

    AuthSubCategoryResponse authSubCategory(AuthSubCategoryRequest req) throws FetchFailure, FetchException;

    FetchCall<AuthSubCategoryResponse> authSubCategoryAsync(AuthSubCategoryRequest req,
            FetchCallback<AuthSubCategoryRequest, AuthSubCategoryResponse> callback);

    BookListResponse bookList(BookListRequest req) throws FetchFailure, FetchException;

    FetchCall<BookListResponse> bookListAsync(BookListRequest req,
            FetchCallback<BookListRequest, BookListResponse> callback);

    /**
     * Pairs BookDetailRequest with BookDetailResponse; customDetail below uses separate types, so
     * the two detail results are not interchangeable.
     */
    BookDetailResponse bookDetail(BookDetailRequest req) throws FetchFailure, FetchException;

    FetchCall<BookDetailResponse> bookDetailAsync(BookDetailRequest req,
            FetchCallback<BookDetailRequest, BookDetailResponse> callback);

    CustomDetailResponse customDetail(CustomDetailRequest req) throws FetchFailure, FetchException;

    FetchCall<CustomDetailResponse> customDetailAsync(CustomDetailRequest req,
            FetchCallback<CustomDetailRequest, CustomDetailResponse> callback);

    OtherTagsResponse otherTags(OtherTagsRequest req) throws FetchFailure, FetchException;

    FetchCall<OtherTagsResponse> otherTagsAsync(OtherTagsRequest req,
            FetchCallback<OtherTagsRequest, OtherTagsResponse> callback);

    SearchTagsResponse searchTags(SearchTagsRequest req) throws FetchFailure, FetchException;

    FetchCall<SearchTagsResponse> searchTagsAsync(SearchTagsRequest req,
            FetchCallback<SearchTagsRequest, SearchTagsResponse> callback);

    /**
     * The result type here is AuthConfig, not a search-specific response. The async form's
     * callback is typed with AuthConfig too, so code that consumes search results reads
     * AuthConfig.
     */
    AuthConfig bookSearch(BookSearchRequest req) throws FetchFailure, FetchException;

    FetchCall<AuthConfig> bookSearchAsync(BookSearchRequest req,
            FetchCallback<BookSearchRequest, AuthConfig> callback);

    SearchHiddenwordsResponse searchHiddenwords(SearchHiddenwordsRequest req) throws FetchFailure, FetchException;

    FetchCall<SearchHiddenwordsResponse> searchHiddenwordsAsync(SearchHiddenwordsRequest req,
            FetchCallback<SearchHiddenwordsRequest, SearchHiddenwordsResponse> callback);

    SearchHistoryResponse searchHistory(SearchHistoryRequest req) throws FetchFailure, FetchException;

    FetchCall<SearchHistoryResponse> searchHistoryAsync(SearchHistoryRequest req,
            FetchCallback<SearchHistoryRequest, SearchHistoryResponse> callback);

    /**
     * Like the other endpoints, a failure arrives as one of the two declared exceptions, never as
     * a null return that the signature promises.
     */
    BookAuthenticationResponse bookAuthentication(BookAuthenticationRequest req) throws FetchFailure, FetchException;

    FetchCall<BookAuthenticationResponse> bookAuthenticationAsync(BookAuthenticationRequest req,
            FetchCallback<BookAuthenticationRequest, BookAuthenticationResponse> callback);

    PrivateBookResponse privateBook(PrivateBookRequest req) throws FetchFailure, FetchException;

    FetchCall<PrivateBookResponse> privateBookAsync(PrivateBookRequest req,
            FetchCallback<PrivateBookRequest, PrivateBookResponse> callback);

    UnlockRulesResponse unlockRules(UnlockRulesRequest req) throws FetchFailure, FetchException;

    FetchCall<UnlockRulesResponse> unlockRulesAsync(UnlockRulesRequest req,
            FetchCallback<UnlockRulesRequest, UnlockRulesResponse> callback);

    DrmVipResponse drmVip(DrmVipRequest req) throws FetchFailure, FetchException;

    FetchCall<DrmVipResponse> drmVipAsync(DrmVipRequest req,
            FetchCallback<DrmVipRequest, DrmVipResponse> callback);

    /**
     * getContent, proxyGetContent and officialContent each use distinct request and response
     * types. Switching a caller from one to another means changing both the request it builds and
     * the fields it reads back.
     */
    ContentResponse getContent(ContentRequest req) throws FetchFailure, FetchException;

    FetchCall<ContentResponse> getContentAsync(ContentRequest req,
            FetchCallback<ContentRequest, ContentResponse> callback);

    ProxyContentResponse proxyGetContent(ProxyContentRequest req) throws FetchFailure, FetchException;

    FetchCall<ProxyContentResponse> proxyGetContentAsync(ProxyContentRequest req,
            FetchCallback<ProxyContentRequest, ProxyContentResponse> callback);

    OfficialContentResponse officialContent(OfficialContentRequest req) throws FetchFailure, FetchException;

    FetchCall<OfficialContentResponse> officialContentAsync(OfficialContentRequest req,
            FetchCallback<OfficialContentRequest, OfficialContentResponse> callback);

    MergePurchaseDetailResponse mergePurchaseDetail(MergePurchaseDetailRequest req) throws FetchFailure, FetchException;

    FetchCall<MergePurchaseDetailResponse> mergePurchaseDetailAsync(MergePurchaseDetailRequest req,
            FetchCallback<MergePurchaseDetailRequest, MergePurchaseDetailResponse> callback);

    /**
     * The async form returns a FetchCall, so a caller that keeps the handle can refer to this
     * order-creation call later. What the handle allows is defined by FetchCall.
     */
    MergeOrderCreateResponse mergeOrderCreate(MergeOrderCreateRequest req) throws FetchFailure, FetchException;

    FetchCall<MergeOrderCreateResponse> mergeOrderCreateAsync(MergeOrderCreateRequest req,
            FetchCallback<MergeOrderCreateRequest, MergeOrderCreateResponse> callback);

    CheckSignResponse checkSign(CheckSignRequest req) throws FetchFailure, FetchException;

    FetchCall<CheckSignResponse> checkSignAsync(CheckSignRequest req,
            FetchCallback<CheckSignRequest, CheckSignResponse> callback);

    FavoriteResponse myFavorite(FavoriteRequest req) throws FetchFailure, FetchException;

    FetchCall<FavoriteResponse> myFavoriteAsync(FavoriteRequest req,
            FetchCallback<FavoriteRequest, FavoriteResponse> callback);

    /**
     * The request parameter is an AppSettings object rather than a dedicated request type, and the
     * async callback is typed <AppSettings, ExchangeCheckResponse> to match.
     */
    ExchangeCheckResponse exchangeCheck(AppSettings req) throws FetchFailure, FetchException;

    FetchCall<ExchangeCheckResponse> exchangeCheckAsync(AppSettings req,
            FetchCallback<AppSettings, ExchangeCheckResponse> callback);

    DeleteFeedbackResponse customDeleteFeedback(DeleteFeedbackRequest req) throws FetchFailure, FetchException;

    FetchCall<DeleteFeedbackResponse> customDeleteFeedbackAsync(DeleteFeedbackRequest req,
            FetchCallback<DeleteFeedbackRequest, DeleteFeedbackResponse> callback);

    /**
     * PushConfig doubles as the request body, so whatever fields PushConfig carries are what this
     * call sends.
     */
    UpdatePushConfigResponse customUpdatePushConfig(PushConfig req) throws FetchFailure, FetchException;

    FetchCall<UpdatePushConfigResponse> customUpdatePushConfigAsync(PushConfig req,
            FetchCallback<PushConfig, UpdatePushConfigResponse> callback);

    MergePurchaseRedeemResponse customMergePurchaseRedeem(MergePurchaseRedeemRequest req) throws FetchFailure, FetchException;

    FetchCall<MergePurchaseRedeemResponse> customMergePurchaseRedeemAsync(MergePurchaseRedeemRequest req,
            FetchCallback<MergePurchaseRedeemRequest, MergePurchaseRedeemResponse> callback);

    VendorLoginResponse vendorLogin(VendorLoginRequest req) throws FetchFailure, FetchException;

    FetchCall<VendorLoginResponse> vendorLoginAsync(VendorLoginRequest req,
            FetchCallback<VendorLoginRequest, VendorLoginResponse> callback);

    VendorBindMobileResponse vendorBindMobile(VendorBindMobileRequest req) throws FetchFailure, FetchException;

    FetchCall<VendorBindMobileResponse> vendorBindMobileAsync(VendorBindMobileRequest req,
            FetchCallback<VendorBindMobileRequest, VendorBindMobileResponse> callback);

    /**
     * The result is a UserInfo directly, with no wrapping response type; the async callback
     * receives the same UserInfo type.
     */
    UserInfo vendorUserInfo(UserInfoRequest req) throws FetchFailure, FetchException;

    FetchCall<UserInfo> vendorUserInfoAsync(UserInfoRequest req,
            FetchCallback<UserInfoRequest, UserInfo> callback);

    DeviceBookListResponse vendorDeviceBookList(DeviceBookListRequest req) throws FetchFailure, FetchException;

    FetchCall<DeviceBookListResponse> vendorDeviceBookListAsync(DeviceBookListRequest req,
            FetchCallback<DeviceBookListRequest, DeviceBookListResponse> callback);

    /**
     * The return type is the generic FetchResult, the same one fetch uses, rather than an
     * endpoint-specific response.
     */
    FetchResult customAddBookReviewPage(BookReviewPageRequest req) throws FetchFailure, FetchException;

    FetchCall<FetchResult> customAddBookReviewPageAsync(BookReviewPageRequest req,
            FetchCallback<BookReviewPageRequest, FetchResult> callback);

    /**
     * authorizeWithUrl, authorizeAsync, authorize and sendAuthorize all take AuthorizeRequest. The
     * first three produce AuthorizeResponse; the async member is declared ahead of its blocking
     * partner here, which has no effect on behaviour.
     */
    AuthorizeResponse authorizeWithUrl(AuthorizeRequest req) throws FetchFailure, FetchException;

    FetchCall<AuthorizeResponse> authorizeWithUrlAsync(AuthorizeRequest req,
            FetchCallback<AuthorizeRequest, AuthorizeResponse> callback);

    FetchCall<AuthorizeResponse> authorizeAsync(AuthorizeRequest req,
            FetchCallback<AuthorizeRequest, AuthorizeResponse> callback);

    AuthorizeResponse authorize(AuthorizeRequest req) throws FetchFailure, FetchException;

    /**
     * The caller gets no response object back. The only failure signal is IOException, not
     * FetchFailure or FetchException, so callers that handle only the fetch exceptions will not
     * compile against this method.
     */
    void sendAuthorize(AuthorizeRequest req) throws IOException;

    /**
     * A general entry point that takes a FetchInput and yields a FetchResult; the typed endpoints
     * above have their own request and response classes instead.
     */
    FetchResult fetch(FetchInput req) throws FetchFailure, FetchException;

    FetchCall<FetchResult> fetchAsync(FetchInput req,
            FetchCallback<FetchInput, FetchResult> callback);

    /**
     * query, load, submit, report and lookup follow the same blocking-plus-async shape. Each has
     * its own request and response pair, and all declare FetchFailure and FetchException.
     */
    QueryResponse query(QueryRequest req) throws FetchFailure, FetchException;

    FetchCall<QueryResponse> queryAsync(QueryRequest req,
            FetchCallback<QueryRequest, QueryResponse> callback);

    LoadResponse load(LoadRequest req) throws FetchFailure, FetchException;

    FetchCall<LoadResponse> loadAsync(LoadRequest req,
            FetchCallback<LoadRequest, LoadResponse> callback);

    /**
     * In the async form the callback's first type argument is SubmitRequest, matching the request
     * handed in alongside it.
     */
    SubmitResponse submit(SubmitRequest req) throws FetchFailure, FetchException;

    FetchCall<SubmitResponse> submitAsync(SubmitRequest req,
            FetchCallback<SubmitRequest, SubmitResponse> callback);

    ReportResponse report(ReportRequest req) throws FetchFailure, FetchException;

    FetchCall<ReportResponse> reportAsync(ReportRequest req,
            FetchCallback<ReportRequest, ReportResponse> callback);

    /**
     * The last typed pair in the interface; members after it do not follow the paired pattern.
     */
    LookupResponse lookup(LookupRequest req) throws FetchFailure, FetchException;

    FetchCall<LookupResponse> lookupAsync(LookupRequest req,
            FetchCallback<LookupRequest, LookupResponse> callback);

    /**
     * Returns a plain boolean from two strings. Because both exceptions are declared, a call that
     * cannot complete throws rather than returning false, so false is a real answer and not a
     * failure signal.
     */
    boolean verify(String first, String second) throws FetchFailure, FetchException;

    /**
     * Takes two strings and returns a String with no throws clause. Any exception from an
     * implementation must therefore be unchecked, and callers are not forced to handle one.
     */
    String resolve(String first, String second);

    /**
     * Accepts a single RequestHook and returns nothing. No getter is declared, so this interface
     * offers no way to read back which hook is set.
     */
    void setHook(RequestHook hook);
}
