/*
 * Enumerates the page slugs the app knows, pairing each case with the raw string it stands for.
 * The raw value is private, so only code inside the enum can read it. The strings follow no single
 * pattern: some use underscores, some hyphens, and some differ from the case name, such as
 * CommunityHub with "community_explore_hub".
 */
package com.veldevan.shop.model

/**
 * An enumerated type representing a slug.
 */
enum class Slug(private val rawValue: String) {
    Account("account"),
    BenefitInfoPage("benefit_info_page"),
    CheckoutConfirmation("checkout_confirmation"),
    Closet("closet"),
    CommunityHub("community_explore_hub"),
    CommunityStoriesHub("community_stories_hub"),
    CreateAccount("create_account"),
    EarlyAccessTest("early_access_test"),
    FootwearReveal("footwear_reveal"),
    FromYourQuiz("from_your_quiz"),
    /**
     * GiftGuide, SweatlifeFilter, TeamCanada, WelcomeQuizConclusion and both wishlist slugs use
     * hyphens, so a lookup must match the exact string.
     */
    GiftGuide("gift-guide"),
    HemmingPolicy("hemming_policy"),
    IdvsLoyaltyAwareness("idvs_loyalty_awareness"),
    IdvsLoyaltyVerification("idvs_loyalty_verification"),
    IdvsLoyaltyVerificationConfirmation("idvs_loyalty_verification_confirmation"),
    IdvsSwcAwareness("idvs_swc_awareness"),
    IdvsSwcVerification("idvs_swc_verification"),
    IdvsSwcVerificationConfirmation("idvs_swc_verification_confirmation"),
    InjectedTilesPageA("injected_tiles_page_a"),
    InjectedTilesPageB("injected_tiles_page_b"),
    InspiredByYou("inspired_by_you"),
    Login("login"),
    LoyaltyBenefits("loyalty_benefits"),
    LoyaltyMemberHub("loyalty_member_hub"),
    VeldevanStudio("veldevan_studio"),
    MemberOnboarding("member_onboarding"),
    OnboardingLocationSoftAsk("onboarding_location_soft_ask"),
    OnboardingPushSoftAsk("onboarding_push_soft_ask"),
    PdpReturnsOnSaleItems("pdp_returns_on_sale_items"),
    Product("product"),
    ProductList("product_list"),
    RegionBestSellersList("regional_best_sellers_list"),
    SaveForLaterItems("save_for_later_items"),
    ShopHome("shop_home"),
    SweatlifeFilter("sweatlife-filter"),
    TeamCanada("team-canada"),
    WelcomeQuizConclusion("welcome-quiz-conclusion"),
    WishList("wishlist-list"),
    WishListDetail("wishlist-detail");

    /**
     * The empty companion object gives Slug a companion receiver that extension functions can be
     * declared on.
     */
    companion object
}
