/*
 * Implements ApiService over HttpURLConnection. Each endpoint method is a one-liner that names its
 * endpoint and response class and hands off either to post, which blocks, or to async, which runs
 * post on a shared pool thread. post builds the URL with resolve, serialises with the client's
 * Gson and disconnects on every path. postForText and sendAuthorize narrow post's two exception
 * types to the ones their interface methods declare. fields builds an ordered JSON object for the
 * methods that take plain values.
 */
package app.net.api;

import android.content.Context;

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

import com.google.gson.Gson;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * 服务端 API 的客户端：每个调用把请求以 JSON POST 到 baseUrl/调用名，把应答的 JSON 读成声明的类型。
 * 服务端返回非 2xx 时抛 FetchFailure，连接、读写或解析失败时抛 FetchException；异步调用在工作线程上执行并回调。
 */
public class ApiClient implements ApiService {
    /**
     * Static, so every ApiClient shares it. The cached pool starts a thread whenever none is idle
     * and lets idle threads end after a minute, so a burst of async calls runs in parallel with no
     * upper bound.
     */
    private static final ExecutorService executor = Executors.newCachedThreadPool();

    /**
     * One Gson per client, used both to write requests and to read responses, including from
     * several pool threads at once.
     */
    private final Gson gson = new Gson();
    private final Context context;
    /**
     * Prefix for every endpoint URL, joined to the endpoint name by resolve. The three-argument
     * constructor leaves it null.
     */
    private final String baseUrl;
    private final FetchListener listener;
    private final ApiCallback callback;
    /**
     * Not final, unlike the other fields, because setHook can replace it after construction.
     */
    private RequestHook hook;

    public ApiClient(Context context, FetchListener listener, ApiCallback callback) {
        this(context, null, listener, callback);
    }

    /**
     * Stores its arguments as given; nothing is checked or opened until the first call.
     */
    public ApiClient(Context context, String baseUrl, FetchListener listener, ApiCallback callback) {
        this.context = context;
        this.baseUrl = baseUrl;
        this.listener = listener;
        this.callback = callback;
    }

    /**
     * The synchronous core of every endpoint: it opens a fresh connection, writes the request as
     * UTF-8 JSON, checks the status and parses the body into type. A status outside 2xx is
     * reported as FetchFailure. An IOException or RuntimeException on the way is wrapped in a
     * FetchException whose message starts with the endpoint name.
     */
    private <R> R post(String name, Object request, Class<R> type) throws FetchFailure, FetchException {
        HttpURLConnection connection = null;
        try {
            // resolve puts exactly one slash between the base and the name. A malformed result
            // makes new URL throw MalformedURLException, an IOException, which the catch below
            // wraps.
            connection = (HttpURLConnection) new URL(resolve(baseUrl, name)).openConnection();
            // Each timeout is 10000 ms. Connecting may take up to 10 seconds, and each read may
            // wait up to 10 seconds for data, so a reply that keeps trickling in can take longer
            // in total.
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            // Requesting output turns the connection into a POST with a body.
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            // Closing the stream in try-with-resources finishes the body before the status is
            // read.
            try (OutputStream out = connection.getOutputStream()) {
                out.write(gson.toJson(request).getBytes(StandardCharsets.UTF_8));
            }
            int code = connection.getResponseCode();
            // Integer division keeps only the hundreds digit: 200 and 204 give 2 and pass, while
            // 301 gives 3 and 404 gives 4 and fail. -1, returned when there is no valid status
            // line, gives 0 and fails too.
            if (code / 100 != 2) {
                throw new FetchFailure(code, name + ": HTTP " + code);
            }
            try (Reader in = new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8)) {
                // Gson reads straight from the stream into type. A body that does not match raises
                // a Gson RuntimeException, which the catch below wraps.
                return gson.fromJson(in, type);
            }
        } catch (IOException | RuntimeException e) {
            // The message is the endpoint name plus the exception's toString, and the original
            // stays as the cause. On Android a call made from the main thread can fail here too,
            // because the platform's network-on-main-thread error is a RuntimeException.
            throw new FetchException(name + ": " + e, e);
        } finally {
            if (connection != null) {
                // Runs on success, on HTTP failure and on exceptions alike, releasing the
                // connection after each call whatever the outcome.
                connection.disconnect();
            }
        }
    }

    /**
     * Runs post on the shared pool and reports the outcome through callback on that pool thread,
     * not on the caller's thread. A callback that touches views must therefore switch threads
     * itself.
     */
    private <Q, R> FetchCall<R> async(final String name, final Q request, final Class<R> type,
                                      final FetchCallback<Q, R> callback) {
        final Future<?> task = executor.submit(new Runnable() {
            @Override
            public void run() {
                try {
                    R response = post(name, request, type);
                    // cancel(true) interrupts the worker. If the interrupt flag is set when post
                    // returns, the result is dropped and neither callback method runs. A cancel
                    // that arrives after this check does not stop the callback.
                    if (!Thread.currentThread().isInterrupted()) {
                        callback.onSuccess(request, response);
                    }
                } catch (FetchFailure | FetchException e) {
                    // The same check applies to failures, so a cancelled call stays silent even
                    // when the failure came from the interrupt itself.
                    if (!Thread.currentThread().isInterrupted()) {
                        callback.onFailure(request, e);
                    }
                }
            }
        });
        // The returned handle offers only cancel. A task that has not yet started never runs, and
        // a running one is interrupted as described above; cancelling a finished task does
        // nothing.
        return new FetchCall<R>() {
            @Override
            public void cancel() {
                task.cancel(true);
            }
        };
    }

    /** For the calls that declare only FetchFailure. */
    private String postForText(String name, Object request) throws FetchFailure {
        // Gson reads the body as a String, so the server must answer with a JSON string or
        // primitive; an object or an array fails to parse.
        try {
            return post(name, request, String.class);
        } catch (FetchException e) {
            // FetchException carries no status, so it becomes a FetchFailure with code 0 and
            // FetchException's message. initCause keeps the original reachable through getCause.
            FetchFailure failure = new FetchFailure(0, e.getMessage());
            failure.initCause(e);
            throw failure;
        }
    }

    /**
     * Builds a JSON object body from alternating names and values: fields("first", "a", "second",
     * "b") serialises as {"first":"a","second":"b"}. LinkedHashMap keeps that order. A repeated
     * name keeps its first position but takes its last value. An odd count throws
     * ArrayIndexOutOfBoundsException, and a non-String name throws ClassCastException.
     */
    private static Map<String, Object> fields(Object... namesAndValues) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (int i = 0; i < namesAndValues.length; i += 2) {
            map.put((String) namesAndValues[i], namesAndValues[i + 1]);
        }
        return map;
    }

    /**
     * Blocks the calling thread for the whole exchange, up to the timeouts set in post. Every
     * synchronous endpoint method below behaves the same way.
     */
    @Override
    public TokenResponse accessToken(TokenRequest req) throws FetchFailure, FetchException {
        return post("accessToken", req, TokenResponse.class);
    }

    /**
     * The endpoint string is the method name without its Async suffix, written as a literal in
     * each method of the pair, so renaming a method leaves its URL unchanged.
     */
    @Override
    public FetchCall<TokenResponse> accessTokenAsync(TokenRequest req, FetchCallback<TokenRequest, TokenResponse> callback) {
        return async("accessToken", req, TokenResponse.class, callback);
    }

    /**
     * The three values go as one JSON object in this order, with timestamp as a number. The answer
     * is the text read by postForText, so any failure, HTTP or otherwise, surfaces as
     * FetchFailure.
     */
    @Override
    public String signToken(String authorizeUrl, String param, long timestamp) throws FetchFailure {
        return postForText("signToken", fields("authorizeUrl", authorizeUrl, "param", param, "timestamp", timestamp));
    }

    /**
     * The payload object is serialised as it is, with no added fields. The signed text comes back
     * through the same String path as signToken.
     */
    @Override
    public String sign(SignPayload payload) throws FetchFailure {
        return postForText("sign", payload);
    }

    /**
     * From here on, each pair maps one request class to one endpoint and one response class.
     * Nothing is added to or checked in a request before it is posted.
     */
    @Override
    public CategoryResponse category(CategoryRequest req) throws FetchFailure, FetchException {
        return post("category", req, CategoryResponse.class);
    }

    @Override
    public FetchCall<CategoryResponse> categoryAsync(CategoryRequest req, FetchCallback<CategoryRequest, CategoryResponse> callback) {
        return async("category", req, CategoryResponse.class, callback);
    }

    @Override
    public SubCategoryResponse subCategory(SubCategoryRequest req) throws FetchFailure, FetchException {
        return post("subCategory", req, SubCategoryResponse.class);
    }

    @Override
    public FetchCall<SubCategoryResponse> subCategoryAsync(SubCategoryRequest req, FetchCallback<SubCategoryRequest, SubCategoryResponse> callback) {
        return async("subCategory", req, SubCategoryResponse.class, callback);
    }

    @Override
    public CustomSubCategoryResponse customSubCategory(CustomSubCategoryRequest req) throws FetchFailure, FetchException {
        return post("customSubCategory", req, CustomSubCategoryResponse.class);
    }

    @Override
    public FetchCall<CustomSubCategoryResponse> customSubCategoryAsync(CustomSubCategoryRequest req, FetchCallback<CustomSubCategoryRequest, CustomSubCategoryResponse> callback) {
        return async("customSubCategory", req, CustomSubCategoryResponse.class, callback);
    }

    @Override
    public AuthSubCategoryResponse authSubCategory(AuthSubCategoryRequest req) throws FetchFailure, FetchException {
        return post("authSubCategory", req, AuthSubCategoryResponse.class);
    }

    @Override
    public FetchCall<AuthSubCategoryResponse> authSubCategoryAsync(AuthSubCategoryRequest req, FetchCallback<AuthSubCategoryRequest, AuthSubCategoryResponse> callback) {
        return async("authSubCategory", req, AuthSubCategoryResponse.class, callback);
    }

    @Override
    public BookListResponse bookList(BookListRequest req) throws FetchFailure, FetchException {
        return post("bookList", req, BookListResponse.class);
    }

    @Override
    public FetchCall<BookListResponse> bookListAsync(BookListRequest req, FetchCallback<BookListRequest, BookListResponse> callback) {
        return async("bookList", req, BookListResponse.class, callback);
    }

    @Override
    public BookDetailResponse bookDetail(BookDetailRequest req) throws FetchFailure, FetchException {
        return post("bookDetail", req, BookDetailResponse.class);
    }

    @Override
    public FetchCall<BookDetailResponse> bookDetailAsync(BookDetailRequest req, FetchCallback<BookDetailRequest, BookDetailResponse> callback) {
        return async("bookDetail", req, BookDetailResponse.class, callback);
    }

    @Override
    public CustomDetailResponse customDetail(CustomDetailRequest req) throws FetchFailure, FetchException {
        return post("customDetail", req, CustomDetailResponse.class);
    }

    @Override
    public FetchCall<CustomDetailResponse> customDetailAsync(CustomDetailRequest req, FetchCallback<CustomDetailRequest, CustomDetailResponse> callback) {
        return async("customDetail", req, CustomDetailResponse.class, callback);
    }

    @Override
    public OtherTagsResponse otherTags(OtherTagsRequest req) throws FetchFailure, FetchException {
        return post("otherTags", req, OtherTagsResponse.class);
    }

    @Override
    public FetchCall<OtherTagsResponse> otherTagsAsync(OtherTagsRequest req, FetchCallback<OtherTagsRequest, OtherTagsResponse> callback) {
        return async("otherTags", req, OtherTagsResponse.class, callback);
    }

    @Override
    public SearchTagsResponse searchTags(SearchTagsRequest req) throws FetchFailure, FetchException {
        return post("searchTags", req, SearchTagsResponse.class);
    }

    @Override
    public FetchCall<SearchTagsResponse> searchTagsAsync(SearchTagsRequest req, FetchCallback<SearchTagsRequest, SearchTagsResponse> callback) {
        return async("searchTags", req, SearchTagsResponse.class, callback);
    }

    /**
     * The bookSearch answer is parsed into AuthConfig, in both the blocking and the async form.
     */
    @Override
    public AuthConfig bookSearch(BookSearchRequest req) throws FetchFailure, FetchException {
        return post("bookSearch", req, AuthConfig.class);
    }

    @Override
    public FetchCall<AuthConfig> bookSearchAsync(BookSearchRequest req, FetchCallback<BookSearchRequest, AuthConfig> callback) {
        return async("bookSearch", req, AuthConfig.class, callback);
    }

    @Override
    public SearchHiddenwordsResponse searchHiddenwords(SearchHiddenwordsRequest req) throws FetchFailure, FetchException {
        return post("searchHiddenwords", req, SearchHiddenwordsResponse.class);
    }

    @Override
    public FetchCall<SearchHiddenwordsResponse> searchHiddenwordsAsync(SearchHiddenwordsRequest req, FetchCallback<SearchHiddenwordsRequest, SearchHiddenwordsResponse> callback) {
        return async("searchHiddenwords", req, SearchHiddenwordsResponse.class, callback);
    }

    @Override
    public SearchHistoryResponse searchHistory(SearchHistoryRequest req) throws FetchFailure, FetchException {
        return post("searchHistory", req, SearchHistoryResponse.class);
    }

    @Override
    public FetchCall<SearchHistoryResponse> searchHistoryAsync(SearchHistoryRequest req, FetchCallback<SearchHistoryRequest, SearchHistoryResponse> callback) {
        return async("searchHistory", req, SearchHistoryResponse.class, callback);
    }

    @Override
    public BookAuthenticationResponse bookAuthentication(BookAuthenticationRequest req) throws FetchFailure, FetchException {
        return post("bookAuthentication", req, BookAuthenticationResponse.class);
    }

    @Override
    public FetchCall<BookAuthenticationResponse> bookAuthenticationAsync(BookAuthenticationRequest req, FetchCallback<BookAuthenticationRequest, BookAuthenticationResponse> callback) {
        return async("bookAuthentication", req, BookAuthenticationResponse.class, callback);
    }

    @Override
    public PrivateBookResponse privateBook(PrivateBookRequest req) throws FetchFailure, FetchException {
        return post("privateBook", req, PrivateBookResponse.class);
    }

    @Override
    public FetchCall<PrivateBookResponse> privateBookAsync(PrivateBookRequest req, FetchCallback<PrivateBookRequest, PrivateBookResponse> callback) {
        return async("privateBook", req, PrivateBookResponse.class, callback);
    }

    @Override
    public UnlockRulesResponse unlockRules(UnlockRulesRequest req) throws FetchFailure, FetchException {
        return post("unlockRules", req, UnlockRulesResponse.class);
    }

    @Override
    public FetchCall<UnlockRulesResponse> unlockRulesAsync(UnlockRulesRequest req, FetchCallback<UnlockRulesRequest, UnlockRulesResponse> callback) {
        return async("unlockRules", req, UnlockRulesResponse.class, callback);
    }

    @Override
    public DrmVipResponse drmVip(DrmVipRequest req) throws FetchFailure, FetchException {
        return post("drmVip", req, DrmVipResponse.class);
    }

    @Override
    public FetchCall<DrmVipResponse> drmVipAsync(DrmVipRequest req, FetchCallback<DrmVipRequest, DrmVipResponse> callback) {
        return async("drmVip", req, DrmVipResponse.class, callback);
    }

    /**
     * getContent and proxyGetContent differ only in endpoint and in their request and response
     * classes; both go through the same post path.
     */
    @Override
    public ContentResponse getContent(ContentRequest req) throws FetchFailure, FetchException {
        return post("getContent", req, ContentResponse.class);
    }

    @Override
    public FetchCall<ContentResponse> getContentAsync(ContentRequest req, FetchCallback<ContentRequest, ContentResponse> callback) {
        return async("getContent", req, ContentResponse.class, callback);
    }

    @Override
    public ProxyContentResponse proxyGetContent(ProxyContentRequest req) throws FetchFailure, FetchException {
        return post("proxyGetContent", req, ProxyContentResponse.class);
    }

    @Override
    public FetchCall<ProxyContentResponse> proxyGetContentAsync(ProxyContentRequest req, FetchCallback<ProxyContentRequest, ProxyContentResponse> callback) {
        return async("proxyGetContent", req, ProxyContentResponse.class, callback);
    }

    @Override
    public OfficialContentResponse officialContent(OfficialContentRequest req) throws FetchFailure, FetchException {
        return post("officialContent", req, OfficialContentResponse.class);
    }

    @Override
    public FetchCall<OfficialContentResponse> officialContentAsync(OfficialContentRequest req, FetchCallback<OfficialContentRequest, OfficialContentResponse> callback) {
        return async("officialContent", req, OfficialContentResponse.class, callback);
    }

    @Override
    public MergePurchaseDetailResponse mergePurchaseDetail(MergePurchaseDetailRequest req) throws FetchFailure, FetchException {
        return post("mergePurchaseDetail", req, MergePurchaseDetailResponse.class);
    }

    @Override
    public FetchCall<MergePurchaseDetailResponse> mergePurchaseDetailAsync(MergePurchaseDetailRequest req, FetchCallback<MergePurchaseDetailRequest, MergePurchaseDetailResponse> callback) {
        return async("mergePurchaseDetail", req, MergePurchaseDetailResponse.class, callback);
    }

    @Override
    public MergeOrderCreateResponse mergeOrderCreate(MergeOrderCreateRequest req) throws FetchFailure, FetchException {
        return post("mergeOrderCreate", req, MergeOrderCreateResponse.class);
    }

    @Override
    public FetchCall<MergeOrderCreateResponse> mergeOrderCreateAsync(MergeOrderCreateRequest req, FetchCallback<MergeOrderCreateRequest, MergeOrderCreateResponse> callback) {
        return async("mergeOrderCreate", req, MergeOrderCreateResponse.class, callback);
    }

    @Override
    public CheckSignResponse checkSign(CheckSignRequest req) throws FetchFailure, FetchException {
        return post("checkSign", req, CheckSignResponse.class);
    }

    @Override
    public FetchCall<CheckSignResponse> checkSignAsync(CheckSignRequest req, FetchCallback<CheckSignRequest, CheckSignResponse> callback) {
        return async("checkSign", req, CheckSignResponse.class, callback);
    }

    @Override
    public FavoriteResponse myFavorite(FavoriteRequest req) throws FetchFailure, FetchException {
        return post("myFavorite", req, FavoriteResponse.class);
    }

    @Override
    public FetchCall<FavoriteResponse> myFavoriteAsync(FavoriteRequest req, FetchCallback<FavoriteRequest, FavoriteResponse> callback) {
        return async("myFavorite", req, FavoriteResponse.class, callback);
    }

    /**
     * The request body here is an AppSettings object, serialised whole by Gson.
     */
    @Override
    public ExchangeCheckResponse exchangeCheck(AppSettings req) throws FetchFailure, FetchException {
        return post("exchangeCheck", req, ExchangeCheckResponse.class);
    }

    @Override
    public FetchCall<ExchangeCheckResponse> exchangeCheckAsync(AppSettings req, FetchCallback<AppSettings, ExchangeCheckResponse> callback) {
        return async("exchangeCheck", req, ExchangeCheckResponse.class, callback);
    }

    @Override
    public DeleteFeedbackResponse customDeleteFeedback(DeleteFeedbackRequest req) throws FetchFailure, FetchException {
        return post("customDeleteFeedback", req, DeleteFeedbackResponse.class);
    }

    @Override
    public FetchCall<DeleteFeedbackResponse> customDeleteFeedbackAsync(DeleteFeedbackRequest req, FetchCallback<DeleteFeedbackRequest, DeleteFeedbackResponse> callback) {
        return async("customDeleteFeedback", req, DeleteFeedbackResponse.class, callback);
    }

    /**
     * PushConfig is posted as it is, and the reply is read as UpdatePushConfigResponse.
     */
    @Override
    public UpdatePushConfigResponse customUpdatePushConfig(PushConfig req) throws FetchFailure, FetchException {
        return post("customUpdatePushConfig", req, UpdatePushConfigResponse.class);
    }

    @Override
    public FetchCall<UpdatePushConfigResponse> customUpdatePushConfigAsync(PushConfig req, FetchCallback<PushConfig, UpdatePushConfigResponse> callback) {
        return async("customUpdatePushConfig", req, UpdatePushConfigResponse.class, callback);
    }

    @Override
    public MergePurchaseRedeemResponse customMergePurchaseRedeem(MergePurchaseRedeemRequest req) throws FetchFailure, FetchException {
        return post("customMergePurchaseRedeem", req, MergePurchaseRedeemResponse.class);
    }

    @Override
    public FetchCall<MergePurchaseRedeemResponse> customMergePurchaseRedeemAsync(MergePurchaseRedeemRequest req, FetchCallback<MergePurchaseRedeemRequest, MergePurchaseRedeemResponse> callback) {
        return async("customMergePurchaseRedeem", req, MergePurchaseRedeemResponse.class, callback);
    }

    @Override
    public VendorLoginResponse vendorLogin(VendorLoginRequest req) throws FetchFailure, FetchException {
        return post("vendorLogin", req, VendorLoginResponse.class);
    }

    @Override
    public FetchCall<VendorLoginResponse> vendorLoginAsync(VendorLoginRequest req, FetchCallback<VendorLoginRequest, VendorLoginResponse> callback) {
        return async("vendorLogin", req, VendorLoginResponse.class, callback);
    }

    @Override
    public VendorBindMobileResponse vendorBindMobile(VendorBindMobileRequest req) throws FetchFailure, FetchException {
        return post("vendorBindMobile", req, VendorBindMobileResponse.class);
    }

    @Override
    public FetchCall<VendorBindMobileResponse> vendorBindMobileAsync(VendorBindMobileRequest req, FetchCallback<VendorBindMobileRequest, VendorBindMobileResponse> callback) {
        return async("vendorBindMobile", req, VendorBindMobileResponse.class, callback);
    }

    /**
     * The response type is this package's model UserInfo, parsed directly from the body.
     */
    @Override
    public UserInfo vendorUserInfo(UserInfoRequest req) throws FetchFailure, FetchException {
        return post("vendorUserInfo", req, UserInfo.class);
    }

    @Override
    public FetchCall<UserInfo> vendorUserInfoAsync(UserInfoRequest req, FetchCallback<UserInfoRequest, UserInfo> callback) {
        return async("vendorUserInfo", req, UserInfo.class, callback);
    }

    @Override
    public DeviceBookListResponse vendorDeviceBookList(DeviceBookListRequest req) throws FetchFailure, FetchException {
        return post("vendorDeviceBookList", req, DeviceBookListResponse.class);
    }

    @Override
    public FetchCall<DeviceBookListResponse> vendorDeviceBookListAsync(DeviceBookListRequest req, FetchCallback<DeviceBookListRequest, DeviceBookListResponse> callback) {
        return async("vendorDeviceBookList", req, DeviceBookListResponse.class, callback);
    }

    /**
     * Shares its result class, FetchResult, with fetch, but posts to its own endpoint.
     */
    @Override
    public FetchResult customAddBookReviewPage(BookReviewPageRequest req) throws FetchFailure, FetchException {
        return post("customAddBookReviewPage", req, FetchResult.class);
    }

    @Override
    public FetchCall<FetchResult> customAddBookReviewPageAsync(BookReviewPageRequest req, FetchCallback<BookReviewPageRequest, FetchResult> callback) {
        return async("customAddBookReviewPage", req, FetchResult.class, callback);
    }

    @Override
    public AuthorizeResponse authorizeWithUrl(AuthorizeRequest req) throws FetchFailure, FetchException {
        return post("authorizeWithUrl", req, AuthorizeResponse.class);
    }

    @Override
    public FetchCall<AuthorizeResponse> authorizeWithUrlAsync(AuthorizeRequest req, FetchCallback<AuthorizeRequest, AuthorizeResponse> callback) {
        return async("authorizeWithUrl", req, AuthorizeResponse.class, callback);
    }

    /**
     * authorizeAsync and authorize post to the same "authorize" endpoint, while the
     * authorizeWithUrl pair above uses "authorizeWithUrl".
     */
    @Override
    public FetchCall<AuthorizeResponse> authorizeAsync(AuthorizeRequest req, FetchCallback<AuthorizeRequest, AuthorizeResponse> callback) {
        return async("authorize", req, AuthorizeResponse.class, callback);
    }

    @Override
    public AuthorizeResponse authorize(AuthorizeRequest req) throws FetchFailure, FetchException {
        return post("authorize", req, AuthorizeResponse.class);
    }

    /**
     * Posts to "sendAuthorize" and discards the reply. Both FetchFailure and FetchException are
     * rethrown as IOException with their message and the original as the cause, matching the
     * declared throws.
     */
    @Override
    public void sendAuthorize(AuthorizeRequest req) throws IOException {
        try {
            // Object.class lets Gson accept any well-formed JSON body, so only the status or the
            // body's syntax can fail this call.
            post("sendAuthorize", req, Object.class);
        } catch (FetchFailure | FetchException e) {
            throw new IOException(e.getMessage(), e);
        }
    }

    @Override
    public FetchResult fetch(FetchInput req) throws FetchFailure, FetchException {
        return post("fetch", req, FetchResult.class);
    }

    @Override
    public FetchCall<FetchResult> fetchAsync(FetchInput req, FetchCallback<FetchInput, FetchResult> callback) {
        return async("fetch", req, FetchResult.class, callback);
    }

    @Override
    public QueryResponse query(QueryRequest req) throws FetchFailure, FetchException {
        return post("query", req, QueryResponse.class);
    }

    @Override
    public FetchCall<QueryResponse> queryAsync(QueryRequest req, FetchCallback<QueryRequest, QueryResponse> callback) {
        return async("query", req, QueryResponse.class, callback);
    }

    @Override
    public LoadResponse load(LoadRequest req) throws FetchFailure, FetchException {
        return post("load", req, LoadResponse.class);
    }

    @Override
    public FetchCall<LoadResponse> loadAsync(LoadRequest req, FetchCallback<LoadRequest, LoadResponse> callback) {
        return async("load", req, LoadResponse.class, callback);
    }

    @Override
    public SubmitResponse submit(SubmitRequest req) throws FetchFailure, FetchException {
        return post("submit", req, SubmitResponse.class);
    }

    @Override
    public FetchCall<SubmitResponse> submitAsync(SubmitRequest req, FetchCallback<SubmitRequest, SubmitResponse> callback) {
        return async("submit", req, SubmitResponse.class, callback);
    }

    @Override
    public ReportResponse report(ReportRequest req) throws FetchFailure, FetchException {
        return post("report", req, ReportResponse.class);
    }

    @Override
    public FetchCall<ReportResponse> reportAsync(ReportRequest req, FetchCallback<ReportRequest, ReportResponse> callback) {
        return async("report", req, ReportResponse.class, callback);
    }

    @Override
    public LookupResponse lookup(LookupRequest req) throws FetchFailure, FetchException {
        return post("lookup", req, LookupResponse.class);
    }

    @Override
    public FetchCall<LookupResponse> lookupAsync(LookupRequest req, FetchCallback<LookupRequest, LookupResponse> callback) {
        return async("lookup", req, LookupResponse.class, callback);
    }

    @Override
    public boolean verify(String first, String second) throws FetchFailure, FetchException {
        // The body is {"first":...,"second":...}. The method returns true when Gson reads the
        // reply as Boolean.TRUE; a false or null reply returns false.
        return Boolean.TRUE.equals(post("verify", fields("first", first, "second", second), Boolean.class));
    }

    @Override
    public String resolve(String first, String second) {
        // Adds a slash only when first does not already end in one, so ("base", "load") and
        // ("base/", "load") both give "base/load". A second part that starts with a slash is not
        // trimmed, and a null first throws NullPointerException.
        return first.endsWith("/") ? first + second : first + "/" + second;
    }

    @Override
    public void setHook(RequestHook hook) {
        // Replaces any hook set before; passing null clears it.
        this.hook = hook;
    }
}
