package cn.m4399.operate;

/**
 * Maps the China Mobile SDK's result codes to the one-key login codes: 0 success, 80200 back,
 * 80201 other login way.
 */
class ResultMapper {
    static int map(int sdkCode, int fallback) {
        switch (sdkCode) {
            case UnionHelper.CODE_SUCCESS:
                return 0;
            case UnionHelper.CODE_BACK:
                return 80200;
            case UnionHelper.CODE_OTHER_WAY:
                return 80201;
            default:
                return fallback;
        }
    }
}
